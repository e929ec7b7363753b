// Stands in for the help desk's live-chat endpoints (chat tokens, chats, events, attachments, Pusher
// channel auth) and for its agents' side: an agent can become available, join a chat, type, write
// (also with files, kept and served as the customer's uploads are) and end it; each of these reaches
// the customer's app through the Pusher stand-in.
package beaconserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import pusherserver.PusherServer;

public class ChatEndpoints {

    private static final Gson GSON = new Gson();

    private final PusherServer pusher;
    private final String baseUrl;
    private final AtomicLong nextCustomerId = new AtomicLong(100);
    /** chat token -> the customer it belongs to (UserApi JSON) */
    private final Map<String, JsonObject> customers = new HashMap<>();
    private final Map<String, Chat> chats = new HashMap<>();
    private final List<JsonObject> availableAgents = new ArrayList<>();
    private final Map<String, Attachment> files = new HashMap<>();
    /** The files the app fetched, not yet taken by takeServed */
    private final List<String> served = new ArrayList<>();
    /** While true the chat service is down: the customer's app gets 503 Service Unavailable. */
    private volatile boolean down;
    private final ScheduledExecutorService typingSignals = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "help-desk agent typing");
        t.setDaemon(true);
        return t;
    });

    private static final class Chat {
        final String id;
        final String token;
        final JsonObject customer;
        final String subject;
        final JsonElement timeline;
        JsonObject agent;
        boolean ended;
        /** the agent's typing signal, repeated while the agent types (as an agent's browser does) */
        ScheduledFuture<?> typing;
        final List<JsonObject> events = new ArrayList<>();

        Chat(String id, String token, JsonObject customer, String subject, JsonElement timeline) {
            this.id = id;
            this.token = token;
            this.customer = customer;
            this.subject = subject;
            this.timeline = timeline;
        }

        String presence() {
            return "presence-chat-" + id;
        }

        String privateChannel() {
            return "private-chat-" + id;
        }
    }

    private static final class Attachment {
        final String name;
        final String mime;
        final byte[] bytes;

        Attachment(String name, String mime, byte[] bytes) {
            this.name = name;
            this.mime = mime;
            this.bytes = bytes;
        }
    }

    private ChatEndpoints(PusherServer pusher, String baseUrl) {
        this.pusher = pusher;
        this.baseUrl = baseUrl;
    }

    /**
     * Adds /chat/ (the customer's app, bearer chat token) and /agent/ (the help desk's agents) to
     * server. Attachment URLs are built on the server's loopback address and scheme.
     */
    public static ChatEndpoints install(HttpServer server, PusherServer pusher) {
        ChatEndpoints endpoints = new ChatEndpoints(pusher,
                (server instanceof HttpsServer ? "https" : "http") + "://127.0.0.1:" + server.getAddress().getPort());
        server.createContext("/chat/", endpoints::customer);
        server.createContext("/agent/", endpoints::agent);
        return endpoints;
    }

    // ---- the customer's app ----

    /** The files the app fetched since the last call, oldest first (a run prints them in its transcript). */
    public synchronized List<String> takeServed() {
        List<String> taken = new ArrayList<>(served);
        served.clear();
        return taken;
    }

    /** Takes the chat service down (or up again), as an outage of the help desk would. */
    public void setDown(boolean down) {
        this.down = down;
    }

    private void customer(HttpExchange ex) throws IOException {
        if (down) {
            ex.getRequestBody().readAllBytes();
            send(ex, 503, null);
            return;
        }
        try {
            String[] p = parts(ex, "/chat/");
            String method = ex.getRequestMethod();
            synchronized (this) {
                if (p.length == 1 && p[0].equals("token") && method.equals("POST")) {
                    JsonObject body = json(ex);
                    JsonObject user = user(nextCustomerId.getAndIncrement(), "customer", body.get("name").getAsString());
                    send(ex, 200, newToken(user));
                    return;
                }
                if (p.length == 2 && p[0].equals("token") && p[1].equals("anonymous") && method.equals("POST")) {
                    JsonObject user = new JsonObject();
                    user.addProperty("type", "customer");
                    send(ex, 200, newToken(user));
                    return;
                }
                if (p.length == 2 && p[0].equals("files") && method.equals("GET")) {
                    Attachment a = files.get(p[1]);
                    if (a == null) {
                        send(ex, 404, null);
                        return;
                    }
                    synchronized (this) {
                        served.add("GET /chat/files/" + p[1] + " (" + a.name + ") -> 200");
                    }
                    ex.getResponseHeaders().set("Content-Type", a.mime);
                    ex.sendResponseHeaders(200, a.bytes.length);
                    try (OutputStream out = ex.getResponseBody()) {
                        out.write(a.bytes);
                    }
                    return;
                }
                if (p.length == 1 && p[0].equals("agents") && method.equals("GET")) {
                    send(ex, 200, GSON.toJsonTree(availableAgents));
                    return;
                }
                String token = bearer(ex);
                if (token == null) {
                    send(ex, 401, null);
                    return;
                }
                if (p.length == 2 && p[0].equals("channels") && p[1].equals("auth") && method.equals("POST")) {
                    send(ex, 200, channelAuth(token, json(ex)));
                    return;
                }
                if (p.length == 1 && p[0].equals("chats") && method.equals("POST")) {
                    JsonObject body = json(ex);
                    Chat chat = new Chat(body.get("id").getAsString(), token, customers.get(token),
                            body.has("subject") ? body.get("subject").getAsString() : "", body.get("timeline"));
                    chats.put(chat.id, chat);
                    send(ex, 200, envelope(chat));
                    return;
                }
                Chat chat = p.length >= 2 && p[0].equals("chats") ? chats.get(p[1]) : null;
                if (chat == null || !chat.token.equals(token)) {
                    send(ex, 404, null);
                    return;
                }
                if (p.length == 2 && method.equals("GET")) {
                    send(ex, 200, envelope(chat));
                } else if (p.length == 3 && p[2].equals("end") && method.equals("POST")) {
                    stopTyping(chat);
                    chat.ended = true;
                    send(ex, 204, null);
                } else if (p.length == 3 && p[2].equals("events") && method.equals("POST")) {
                    JsonObject body = json(ex);
                    chat.events.add(event(body.get("id").getAsString(), body.get("body").getAsString(), chat.customer, null));
                    send(ex, 204, null);
                } else if (p.length == 3 && p[2].equals("events") && method.equals("GET")) {
                    send(ex, 200, GSON.toJsonTree(chat.events));
                } else if (p.length == 3 && p[2].equals("attachments") && method.equals("POST")) {
                    send(ex, 200, upload(chat, ex));
                } else if (p.length == 4 && p[2].equals("events") && p[3].equals("count") && method.equals("GET")) {
                    long count = chat.events.stream().filter(e -> e.get("type").getAsString().equals("message")).count();
                    JsonObject o = new JsonObject();
                    o.addProperty("count", count);
                    send(ex, 200, o);
                } else if (p.length == 4 && p[2].equals("events") && p[3].equals("sync") && method.equals("POST")) {
                    send(ex, 204, null);
                } else if (p.length == 4 && p[2].equals("events") && method.equals("GET")) {
                    JsonObject e = chat.events.stream().filter(x -> x.get("id").getAsString().equals(p[3]))
                            .findFirst().orElse(null);
                    send(ex, e == null ? 404 : 200, e);
                } else {
                    send(ex, 404, null);
                }
            }
        } catch (RuntimeException e) {
            send(ex, 400, null);
        }
    }

    private JsonObject newToken(JsonObject customer) {
        String token = UUID.randomUUID().toString();
        customers.put(token, customer);
        JsonObject o = new JsonObject();
        o.addProperty("token", token);
        return o;
    }

    /** Signs the subscription of a channel of one of the token's chats; other channels get 403. */
    private JsonObject channelAuth(String token, JsonObject body) {
        String socketId = body.get("socketId").getAsString();
        String channel = body.get("channelName").getAsString();
        Chat chat = chats.values().stream()
                .filter(c -> c.token.equals(token) && (c.presence().equals(channel) || c.privateChannel().equals(channel)))
                .findFirst().orElse(null);
        JsonObject data = new JsonObject();
        int status = 403;
        if (chat != null) {
            String channelData = null;
            if (channel.equals(chat.presence())) {
                JsonObject member = new JsonObject();
                member.addProperty("user_id", chat.customer.has("id") ? chat.customer.get("id").getAsString() : "customer-" + token);
                member.add("user_info", chat.customer);
                channelData = GSON.toJson(member);
                data.addProperty("channel_data", channelData);
            }
            data.addProperty("auth", pusher.sign(socketId, channel, channelData));
            status = 200;
        } else {
            data.addProperty("auth", "");
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("status", status);
        answer.add("data", data);
        JsonObject o = new JsonObject();
        o.add(channel, answer);
        return o;
    }

    private JsonObject upload(Chat chat, HttpExchange ex) throws IOException {
        String contentType = ex.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "");
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        String name = "file";
        String mime = "application/octet-stream";
        byte[] bytes = new byte[0];
        for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) {
                continue;
            }
            String headers = part.substring(0, headerEnd);
            String content = part.substring(headerEnd + 4, part.length() - 2);
            if (headers.contains("name=\"file\"")) {
                java.util.regex.Matcher m = java.util.regex.Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
                if (m.find()) {
                    name = m.group(1);
                }
                java.util.regex.Matcher t = java.util.regex.Pattern.compile("(?i)Content-Type: *(\\S+)").matcher(headers);
                if (t.find()) {
                    mime = t.group(1);
                }
                bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            }
        }
        JsonArray attachments = new JsonArray();
        attachments.add(keep(name, mime, bytes));
        JsonObject event = event(UUID.randomUUID().toString(), "", chat.customer, attachments);
        chat.events.add(event);
        return event;
    }

    /** Stores a file and serves it under /chat/files/; the attachment as an event carries it. */
    private JsonObject keep(String name, String mime, byte[] bytes) {
        String attachmentId = UUID.randomUUID().toString();
        files.put(attachmentId, new Attachment(name, mime, bytes));
        JsonObject attachment = new JsonObject();
        attachment.addProperty("id", attachmentId);
        attachment.addProperty("name", name);
        attachment.addProperty("url", baseUrl + "/chat/files/" + attachmentId);
        attachment.addProperty("size", bytes.length);
        attachment.addProperty("mime", mime);
        attachment.add("thumbnailUrl", new JsonObject());
        return attachment;
    }

    /**
     * The files an agent sends, by name: an image is a small picture, any other file a line of
     * text; the type follows the name's extension.
     */
    private JsonArray agentFiles(JsonArray names) throws IOException {
        JsonArray attachments = new JsonArray();
        for (JsonElement name : names) {
            String mime = java.net.URLConnection.guessContentTypeFromName(name.getAsString());
            mime = mime == null ? "application/octet-stream" : mime;
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            if (mime.startsWith("image/")) {
                javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB),
                        mime.substring(6), bytes);
            } else {
                bytes.write(("Sent by the help desk: " + name.getAsString()).getBytes(StandardCharsets.UTF_8));
            }
            attachments.add(keep(name.getAsString(), mime, bytes.toByteArray()));
        }
        return attachments;
    }

    // ---- the help desk's agents ----

    private void agent(HttpExchange ex) throws IOException {
        try {
            String[] p = parts(ex, "/agent/");
            String method = ex.getRequestMethod();
            synchronized (this) {
                if (p.length == 1 && p[0].equals("agents") && method.equals("POST")) {
                    JsonObject agent = agentUser(json(ex));
                    availableAgents.add(agent);
                    send(ex, 200, agent);
                    return;
                }
                Chat chat = p.length >= 2 && p[0].equals("chats") ? chats.get(p[1]) : null;
                if (chat == null) {
                    send(ex, 404, null);
                    return;
                }
                if (p.length == 2 && method.equals("GET")) {
                    JsonObject o = envelope(chat);
                    o.addProperty("subject", chat.subject);
                    o.add("timeline", chat.timeline);
                    o.add("events", GSON.toJsonTree(chat.events));
                    send(ex, 200, o);
                } else if (p.length == 3 && p[2].equals("join") && method.equals("POST")) {
                    chat.agent = agentUser(json(ex));
                    pusher.trigger(chat.presence(), "agent-joined", GSON.toJson(userEvent(chat.agent)));
                    send(ex, 200, envelope(chat));
                } else if (chat.agent == null) {
                    send(ex, 409, null);
                } else if (p.length == 3 && p[2].equals("typing") && method.equals("POST")) {
                    stopTyping(chat);
                    if (json(ex).get("typing").getAsBoolean()) {
                        String signal = GSON.toJson(userEvent(chat.agent));
                        chat.typing = typingSignals.scheduleAtFixedRate(
                                () -> pusher.trigger(chat.presence(), "client-user-typing", signal), 0, 1, TimeUnit.SECONDS);
                    }
                    send(ex, 204, null);
                } else if (p.length == 3 && p[2].equals("messages") && method.equals("POST")) {
                    stopTyping(chat);
                    JsonObject body = json(ex);
                    JsonObject event = event(UUID.randomUUID().toString(), body.has("body") ? body.get("body").getAsString() : "",
                            chat.agent, body.has("attachments") ? agentFiles(body.getAsJsonArray("attachments")) : null);
                    chat.events.add(event);
                    JsonObject id = new JsonObject();
                    id.addProperty("id", event.get("id").getAsString());
                    pusher.trigger(chat.privateChannel(), "message-added", GSON.toJson(id));
                    send(ex, 200, event);
                } else if (p.length == 3 && p[2].equals("end") && method.equals("POST")) {
                    stopTyping(chat);
                    chat.ended = true;
                    pusher.trigger(chat.privateChannel(), "chat-ended", "{}");
                    send(ex, 204, null);
                } else {
                    send(ex, 404, null);
                }
            }
        } catch (RuntimeException e) {
            send(ex, 400, null);
        }
    }

    /** The agent stops typing: the repeated signal ends and the app is told at once. */
    private void stopTyping(Chat chat) {
        if (chat.typing != null) {
            chat.typing.cancel(false);
            chat.typing = null;
            pusher.trigger(chat.presence(), "client-user-stopped-typing", GSON.toJson(userEvent(chat.agent)));
        }
    }

    private static JsonObject agentUser(JsonObject body) {
        JsonObject agent = user(body.get("id").getAsLong(), "agent", body.get("displayName").getAsString());
        if (body.has("initials")) {
            agent.add("initials", body.get("initials"));
        }
        if (body.has("photo")) {
            agent.add("photo", body.get("photo"));
        }
        return agent;
    }

    private static JsonObject userEvent(JsonObject user) {
        JsonObject inner = new JsonObject();
        inner.add("user", user);
        JsonObject o = new JsonObject();
        o.add("user", inner);
        return o;
    }

    // ---- shared ----

    private static JsonObject user(long id, String type, String displayName) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("type", type);
        o.addProperty("displayName", displayName);
        return o;
    }

    private static JsonObject event(String id, String body, JsonObject author, JsonArray attachments) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("type", "message");
        o.addProperty("body", body);
        o.addProperty("createdAt", OffsetDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME));
        o.add("author", author);
        if (attachments != null) {
            o.add("attachments", attachments);
        }
        return o;
    }

    private static JsonObject envelope(Chat chat) {
        JsonObject o = new JsonObject();
        o.addProperty("id", chat.id);
        o.add("customer", chat.customer);
        if (chat.agent != null) {
            o.add("agent", chat.agent);
        }
        o.addProperty("pusherPresence", chat.presence());
        o.addProperty("pusherPrivate", chat.privateChannel());
        o.addProperty("ended", chat.ended);
        return o;
    }

    private static String[] parts(HttpExchange ex, String prefix) {
        String path = ex.getRequestURI().getPath().substring(prefix.length());
        return path.isEmpty() ? new String[0] : path.split("/");
    }

    private static String bearer(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        return header != null && header.startsWith("Bearer ") ? header.substring(7) : null;
    }

    private static JsonObject json(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        return body.length == 0 ? new JsonObject()
                : JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static void send(HttpExchange ex, int status, JsonElement body) throws IOException {
        if (body == null) {
            ex.sendResponseHeaders(status, -1);
            ex.close();
            return;
        }
        byte[] bytes = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
