// Stands in for the Pusher service (Channels, protocol 7) that the help-desk SDK's chat talks to:
// connect, private and presence channels with signed auth, client events, events the help desk
// triggers from its server. Listens on loopback only.
package pusherserver;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/**
 * Serves Pusher's WebSocket protocol in memory, with onOpen giving each socket an id and subscribe
 * checking the HMAC from sign before adding the socket to the channels map. Trigger and relay fan
 * messages out to a channel's sockets, and onClose unsubscribes a socket from every channel. Call
 * startAndWait before connecting, because the loopback port is chosen at bind time and only known
 * once onStart or onError has released the latch.
 */
public class PusherServer extends WebSocketServer {

    private static final Gson GSON = new Gson();

    private final String key;
    private final String secret;
    private final CountDownLatch started = new CountDownLatch(1);
    private volatile Exception startError;
    private final AtomicLong nextSocket = new AtomicLong(1);
    /** channel name -> subscribed sockets -> presence channel_data (empty for other channels) */
    private final Map<String, Map<WebSocket, String>> channels = new ConcurrentHashMap<>();

    public PusherServer(String key, String secret) {
        super(new InetSocketAddress("127.0.0.1", 0));
        this.key = key;
        this.secret = secret;
        setReuseAddr(true);
    }

    /** Starts listening and waits until the port is bound. */
    public PusherServer startAndWait() throws InterruptedException {
        start();
        if (!started.await(10, TimeUnit.SECONDS)) {
            throw new IllegalStateException("pusher stand-in did not start");
        }
        if (startError != null) {
            throw new IllegalStateException("pusher stand-in did not start", startError);
        }
        return this;
    }

    public String getKey() {
        return key;
    }

    /** The auth string a channel subscription must carry: "key:HMAC-SHA256(secret, socketId:channel[:channelData])". */
    public String sign(String socketId, String channel, String channelData) {
        String toSign = socketId + ":" + channel + (channelData != null ? ":" + channelData : "");
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(toSign.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return key + ":" + hex;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** An event from the application's server to every subscriber of channel; data is sent as is. */
    public void trigger(String channel, String event, String data) {
        Map<WebSocket, String> members = channels.get(channel);
        if (members == null) {
            return;
        }
        String message = message(event, channel, data);
        for (WebSocket socket : members.keySet()) {
            socket.send(message);
        }
    }

    /** Number of sockets subscribed to channel. */
    public int subscriberCount(String channel) {
        Map<WebSocket, String> members = channels.get(channel);
        return members == null ? 0 : members.size();
    }

    private static String message(String event, String channel, String data) {
        JsonObject o = new JsonObject();
        o.addProperty("event", event);
        if (channel != null) {
            o.addProperty("channel", channel);
        }
        o.addProperty("data", data);
        return GSON.toJson(o);
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        String path = handshake.getResourceDescriptor();
        if (!path.startsWith("/app/" + key)) {
            conn.send(message("pusher:error", null, "{\"code\":4001,\"message\":\"App key not in use\"}"));
            conn.close(4001, "App key not in use");
            return;
        }
        String socketId = nextSocket.getAndIncrement() + "." + (System.nanoTime() % 1000000);
        conn.setAttachment(socketId);
        conn.send(message("pusher:connection_established", null,
                "{\"socket_id\":\"" + socketId + "\",\"activity_timeout\":120}"));
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        JsonObject o = JsonParser.parseString(text).getAsJsonObject();
        String event = o.get("event").getAsString();
        JsonObject data = dataObject(o.get("data"));
        switch (event) {
            case "pusher:ping":
                conn.send(message("pusher:pong", null, "{}"));
                break;
            case "pusher:subscribe":
                subscribe(conn, data);
                break;
            case "pusher:unsubscribe":
                unsubscribe(conn, data.get("channel").getAsString());
                break;
            default:
                if (event.startsWith("client-")) {
                    relay(conn, o, event);
                }
        }
    }

    private static JsonObject dataObject(JsonElement data) {
        if (data == null || data.isJsonNull()) {
            return new JsonObject();
        }
        if (data.isJsonPrimitive()) {
            JsonElement parsed = JsonParser.parseString(data.getAsString());
            return parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
        }
        return data.getAsJsonObject();
    }

    private void subscribe(WebSocket conn, JsonObject data) {
        String channel = data.get("channel").getAsString();
        boolean presence = channel.startsWith("presence-");
        String channelData = presence && data.has("channel_data") ? data.get("channel_data").getAsString() : null;
        if (presence || channel.startsWith("private-")) {
            String auth = data.has("auth") ? data.get("auth").getAsString() : "";
            if (!auth.equals(sign(conn.getAttachment(), channel, channelData))) {
                conn.send(message("pusher:error", null,
                        "{\"code\":null,\"message\":\"Invalid signature for channel " + channel + "\"}"));
                return;
            }
        }
        Map<WebSocket, String> members = channels.computeIfAbsent(channel, c -> new ConcurrentHashMap<>());
        members.put(conn, channelData != null ? channelData : "");
        if (!presence) {
            conn.send(message("pusher_internal:subscription_succeeded", channel, "{}"));
            return;
        }
        JsonObject member = JsonParser.parseString(channelData).getAsJsonObject();
        Map<String, JsonElement> hash = new LinkedHashMap<>();
        for (String d : members.values()) {
            JsonObject m = JsonParser.parseString(d).getAsJsonObject();
            hash.put(m.get("user_id").getAsString(), m.get("user_info"));
        }
        JsonObject presenceData = new JsonObject();
        presenceData.add("ids", GSON.toJsonTree(hash.keySet()));
        presenceData.add("hash", GSON.toJsonTree(hash));
        presenceData.addProperty("count", hash.size());
        JsonObject wrapper = new JsonObject();
        wrapper.add("presence", presenceData);
        conn.send(message("pusher_internal:subscription_succeeded", channel, GSON.toJson(wrapper)));
        // Every newly subscribed socket's member_added goes out, even when its user_id is already
        // present through another socket; Pusher announces a user only on that user's first
        // connection.
        for (WebSocket other : members.keySet()) {
            if (other != conn) {
                other.send(message("pusher_internal:member_added", channel, GSON.toJson(member)));
            }
        }
    }

    private void unsubscribe(WebSocket conn, String channel) {
        Map<WebSocket, String> members = channels.get(channel);
        if (members == null) {
            return;
        }
        String channelData = members.remove(conn);
        // In the same way, member_removed goes out for each socket that leaves, while Pusher sends
        // it only when a user's last connection to the channel is gone.
        if (channel.startsWith("presence-") && channelData != null && !channelData.isEmpty()) {
            JsonObject gone = new JsonObject();
            gone.add("user_id", JsonParser.parseString(channelData).getAsJsonObject().get("user_id"));
            for (WebSocket other : members.keySet()) {
                other.send(message("pusher_internal:member_removed", channel, GSON.toJson(gone)));
            }
        }
    }

    /** Client events go to the channel's other subscribers, only on private and presence channels. */
    private void relay(WebSocket conn, JsonObject o, String event) {
        String channel = o.has("channel") ? o.get("channel").getAsString() : "";
        Map<WebSocket, String> members = channels.get(channel);
        if (members == null || !members.containsKey(conn)
                || !(channel.startsWith("private-") || channel.startsWith("presence-"))) {
            conn.send(message("pusher:error", null,
                    "{\"code\":null,\"message\":\"Client event rejected on " + channel + "\"}"));
            return;
        }
        JsonElement data = o.get("data");
        String dataText = data == null ? "{}" : data.isJsonPrimitive() ? data.getAsString() : GSON.toJson(data);
        String out = message(event, channel, dataText);
        for (WebSocket other : members.keySet()) {
            if (other != conn) {
                other.send(out);
            }
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        for (String channel : channels.keySet()) {
            unsubscribe(conn, channel);
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn == null) {
            startError = ex;
            started.countDown();
        }
    }
}
