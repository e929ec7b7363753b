// Stands in for the help-desk server's REST API of the in-app help-desk SDK (com.melvinia.beacon):
// beacons with their config, team (agents), help articles (suggestions, search, feedback, docs
// cookies), contact-form custom fields, customers, conversations with threads and attachments, and
// the push tokens devices subscribe to a conversation's replies.
// Every answer is computed from the state below. The live-chat endpoints are added on the same
// HttpServer by beaconserver.ChatEndpoints.install(server.httpServer(), pusher). The SDK finds the
// server through the system property beacon.api.url (= url()).
package com.bravirio.stubs.beacon;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Filter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class BeaconServer {

    static final int PAGE_SIZE = 10;
    private static final Gson GSON = new Gson();

    /** One beacon: its config as the SDK reads it and what the help desk holds for it. */
    public static final class Beacon {
        public final String id;
        public JsonObject config;
        public final List<JsonObject> agents = new ArrayList<>();
        /** article id -> {id, name, url, text, preview} */
        public final Map<String, JsonObject> articles = new LinkedHashMap<>();
        /** article ids listed as the beacon's default suggestions */
        public final List<String> suggestions = new ArrayList<>();
        public final List<JsonObject> customFields = new ArrayList<>();
        /** e-mail -> conversations of that customer, oldest first */
        final Map<String, List<Conversation>> conversations = new HashMap<>();
        /** article id -> devices that rated it */
        final Map<String, Set<String>> ratings = new HashMap<>();
        final Map<String, Integer> positive = new HashMap<>();
        final Map<String, Integer> negative = new HashMap<>();
        /** conversation id -> device push tokens subscribed to its replies */
        public final Map<String, Set<String>> pushTokens = new HashMap<>();

        Beacon(String id, JsonObject config) {
            this.id = id;
            this.config = config;
        }

        /** The value a conversation was created with for one custom field, or null. */
        public String customFieldValue(String conversationId, String fieldId) {
            for (List<Conversation> list : conversations.values()) for (Conversation c : list) {
                if (c.id.equals(conversationId) && c.customFields.has(fieldId)) return c.customFields.get(fieldId).getAsString();
            }
            return null;
        }

        public int rating(String articleId, boolean positiveRating) {
            return (positiveRating ? positive : negative).getOrDefault(articleId, 0);
        }
    }

    static final class Conversation {
        final String id;
        final String subject;
        final JsonObject customFields;
        final JsonElement timeline;
        final List<JsonObject> threads = new ArrayList<>();

        Conversation(String id, String subject, JsonObject customFields, JsonElement timeline) {
            this.id = id;
            this.subject = subject;
            this.customFields = customFields;
            this.timeline = timeline;
        }
    }

    static final class Attachment {
        final String id;
        final String name;
        final String mime;
        final byte[] bytes;

        Attachment(String id, String name, String mime, byte[] bytes) {
            this.id = id;
            this.name = name;
            this.mime = mime;
            this.bytes = bytes;
        }
    }

    private final HttpServer server;
    private final Map<String, Beacon> beacons = new LinkedHashMap<>();
    private final Map<String, Attachment> attachments = new HashMap<>();
    /** docs session cookie values handed out */
    private final Set<String> docsSessions = new HashSet<>();
    /** conversation ids are numbers (the SDK uses them as notification ids) */
    private int nextConversationId = 1000;
    /** the SDK's calls that change the help desk's state, as answered ("POST /v1/beacons/... -> 409") */
    private final List<String> writes = new ArrayList<>();

    private BeaconServer(HttpServer server) {
        this.server = server;
        server.createContext("/agent/customers/", this::agentAnswer);
        server.createContext("/v1/beacons/", this::handle).getFilters().add(Filter.afterHandler("writes", ex -> {
            if (!ex.getRequestMethod().equals("GET")) synchronized (writes) {
                writes.add(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " -> " + ex.getResponseCode());
            }
        }));
    }

    /** The SDK's writes answered since the last call, oldest first (a run prints them in its transcript). */
    public List<String> takeWrites() {
        synchronized (writes) {
            List<String> taken = new ArrayList<>(writes);
            writes.clear();
            return taken;
        }
    }

    /**
     * Starts on a free loopback port with the app's beacons (one a language, see seed()); the
     * app's start command calls this. toString() gives the "host:port" it listens on.
     */
    public static BeaconServer start() throws IOException {
        BeaconServer s = start(0);
        s.seed();
        return s;
    }

    public static BeaconServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        BeaconServer beaconServer = new BeaconServer(http);
        http.start();
        return beaconServer;
    }

    /** java beaconserver.BeaconServer PORT [state.json]: runs until killed. */
    public static void main(String[] args) throws IOException {
        BeaconServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        if (args.length > 1) s.load(JsonParser.parseString(Files.readString(Paths.get(args[1]))).getAsJsonObject());
        System.out.println(s.url());
    }

    /** The hook for more endpoints (ChatEndpoints.install) on the same server. */
    public HttpServer httpServer() {
        return server;
    }

    /** The base URL the SDK's ApiConfig takes (system property beacon.api.url). */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public String toString() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    // ---- the help desk's side: state ----

    public synchronized Beacon addBeacon(String id, JsonObject config) {
        Beacon beacon = new Beacon(id, config);
        beacons.put(id, beacon);
        return beacon;
    }

    public synchronized Beacon beacon(String id) {
        return beacons.get(id);
    }

    public synchronized JsonObject addAgent(String beaconId, String id, String name, String photo) {
        JsonObject agent = new JsonObject();
        agent.addProperty("id", id);
        agent.addProperty("name", name);
        if (photo != null) agent.addProperty("photo", photo);
        beacons.get(beaconId).agents.add(agent);
        return agent;
    }

    /** Adds a help article; suggested ones are the beacon's default list. */
    public synchronized JsonObject addArticle(String beaconId, String id, String name, String text, boolean suggested) {
        Beacon beacon = beacons.get(beaconId);
        JsonObject article = new JsonObject();
        article.addProperty("id", id);
        article.addProperty("name", name);
        article.addProperty("url", url() + "docs/" + beaconId + "/article/" + id);
        article.addProperty("text", text);
        String plain = text.replaceAll("<[^>]*>", "").trim();
        article.addProperty("preview", plain.length() > 80 ? plain.substring(0, 80) : plain);
        article.addProperty("updatedAt", now());
        beacon.articles.put(id, article);
        if (suggested) beacon.suggestions.add(id);
        return article;
    }

    /** A customer's conversation as the contact form would have created it; returns its id. */
    public synchronized String addConversation(String beaconId, String email, String subject, String message) {
        Conversation c = new Conversation(String.valueOf(nextConversationId++), subject, new JsonObject(), new JsonArray());
        JsonObject thread = thread("message", message, author(true, email), new JsonArray());
        thread.addProperty("customerViewed", true);
        c.threads.add(thread);
        beacons.get(beaconId).conversations.computeIfAbsent(email, k -> new ArrayList<>()).add(c);
        return c.id;
    }

    /** An agent answers a conversation: a new thread the customer has not seen yet. */
    public synchronized JsonObject agentReply(String beaconId, String conversationId, String agentName, String body) {
        Conversation c = findConversation(beacons.get(beaconId), conversationId);
        JsonObject thread = thread("message", body, author(false, agentName), new JsonArray());
        thread.addProperty("customerViewed", false);
        c.threads.add(thread);
        return thread;
    }

    /**
     * The help desk's agent answers a customer's newest conversation: POST
     * /agent/customers/{email}/reply {"agent", "body"}; the answer is the new thread with its
     * "conversationId".
     */
    private void agentAnswer(HttpExchange ex) throws IOException {
        try {
            String email = ex.getRequestURI().getPath().substring("/agent/customers/".length()).split("/")[0];
            JsonObject body = json(ex);
            synchronized (this) {
                for (Beacon beacon : beacons.values()) {
                    List<Conversation> mine = beacon.conversations.get(email);
                    if (mine != null && !mine.isEmpty()) {
                        Conversation c = mine.get(mine.size() - 1);
                        JsonObject thread = agentReply(beacon.id, c.id, body.get("agent").getAsString(), body.get("body").getAsString());
                        JsonObject answer = thread.deepCopy();
                        answer.addProperty("conversationId", c.id);
                        send(ex, 200, answer);
                        return;
                    }
                }
            }
            send(ex, 404, error("no conversation of " + email));
        } catch (RuntimeException e) {
            send(ex, 400, error(String.valueOf(e.getMessage())));
        }
    }

    /**
     * Loads beacons from {"beacons":[{"id", "config", "agents":[{id,name,photo}],
     * "articles":[{id,name,text,suggested}], "customFields":[...]}]}.
     */
    public synchronized void load(JsonObject state) {
        for (JsonElement e : state.getAsJsonArray("beacons")) {
            JsonObject b = e.getAsJsonObject();
            String id = b.get("id").getAsString();
            Beacon beacon = addBeacon(id, b.getAsJsonObject("config"));
            if (b.has("agents")) for (JsonElement a : b.getAsJsonArray("agents")) {
                JsonObject agent = a.getAsJsonObject();
                addAgent(id, agent.get("id").getAsString(), agent.get("name").getAsString(),
                        agent.has("photo") ? agent.get("photo").getAsString() : null);
            }
            if (b.has("articles")) for (JsonElement a : b.getAsJsonArray("articles")) {
                JsonObject article = a.getAsJsonObject();
                addArticle(id, article.get("id").getAsString(), article.get("name").getAsString(),
                        article.get("text").getAsString(), article.has("suggested") && article.get("suggested").getAsBoolean());
            }
            if (b.has("customFields")) for (JsonElement f : b.getAsJsonArray("customFields")) beacon.customFields.add(f.getAsJsonObject());
        }
    }

    /**
     * The help desk as the app's beacons (YOUR_BEACON_ID_DE/ES/IT/FR/NL/DEFAULT, by the device's
     * language) find it: messaging and docs on, a team of two, a contact form with one custom field
     * (the contract), help articles, two of them suggested (Vouchers links to Top up your credit).
     */
    public synchronized void seed() {
        for (String language : new String[] {"DE", "ES", "IT", "FR", "NL", "DEFAULT"}) {
            String id = "YOUR_BEACON_ID_" + language;
            JsonObject config = JsonParser.parseString("{\"id\":\"" + id + "\",\"companyName\":\"Bravirio Support\","
                    + "\"messagingEnabled\":true,\"docsEnabled\":true,\"allowAttachments\":true,"
                    + "\"display\":{\"color\":\"#1F5C99\",\"focusMode\":\"SELF_SERVICE\"},"
                    + "\"messaging\":{\"chatEnabled\":true,\"authType\":\"basic\",\"contactForm\":{\"showName\":true,"
                    + "\"showSubject\":true,\"allowAttachments\":true,\"customFieldsEnabled\":true},"
                    + "\"chat\":{\"requireEmail\":true}}}").getAsJsonObject();
            addBeacon(id, config).customFields.add(
                    JsonParser.parseString("{\"id\":1,\"name\":\"Contract\",\"required\":false}").getAsJsonObject());
            addAgent(id, "1", "Mara Lindqvist", null);
            addAgent(id, "2", "Tomas Adeyemi", null);
            addArticle(id, "101", "Top up your credit", "<p>Open Credit, pick an amount and pay. The credit is there at once.</p>", true);
            addArticle(id, "102", "Calling abroad", "<p>Calls abroad are charged by the rates shown under Rates.</p>", true);
            addArticle(id, "103", "Forward your calls", "<p>Settings, Call forwarding: enter the number calls go to.</p>", false);
            addArticle(id, "104", "Vouchers", "<p>Redeem a voucher code under Credit to add its value; see <a href=\""
                    + url() + "docs/" + id + "/article/101\">Top up your credit</a>.</p>", false);
        }
    }

    // ---- the SDK's side: /v1/beacons/{beaconId}/... ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String[] p = ex.getRequestURI().getPath().substring("/v1/beacons/".length()).split("/");
            String method = ex.getRequestMethod();
            Map<String, String> query = query(ex);
            synchronized (this) {
                Beacon beacon = beacons.get(p[0]);
                if (beacon == null) {
                    send(ex, 404, error("unknown beacon " + p[0]));
                    return;
                }
                String what = p.length > 1 ? p[1] : "";
                String email = ex.getRequestHeaders().getFirst("X-Beacon-Customer-Email");
                String device = ex.getRequestHeaders().getFirst("X-Beacon-Device-Id");
                if (p.length == 2 && what.equals("config") && method.equals("GET")) {
                    send(ex, 200, beacon.config);
                } else if (p.length == 2 && what.equals("agents") && method.equals("GET")) {
                    send(ex, 200, GSON.toJsonTree(beacon.agents));
                } else if (p.length == 2 && what.equals("articles") && method.equals("GET")) {
                    JsonArray list = new JsonArray();
                    for (String id : beacon.suggestions) list.add(preview(beacon.articles.get(id)));
                    send(ex, 200, list);
                } else if (p.length == 3 && what.equals("articles") && method.equals("GET")) {
                    JsonObject article = beacon.articles.get(p[2]);
                    if (article == null) {
                        send(ex, 404, error("no article " + p[2]));
                        return;
                    }
                    docsCookies(ex);
                    send(ex, 200, withLinks(beacon, article));
                } else if (p.length == 4 && what.equals("articles") && p[3].equals("feedback") && method.equals("POST")) {
                    feedback(ex, beacon, p[2], device);
                } else if (p.length == 2 && what.equals("search") && method.equals("GET")) {
                    search(ex, beacon, query.getOrDefault("query", ""), page(query));
                } else if (p.length == 2 && what.equals("custom-fields") && method.equals("GET")) {
                    send(ex, 200, GSON.toJsonTree(beacon.customFields));
                } else if (p.length == 3 && what.equals("customers") && p[2].equals("status") && method.equals("POST")) {
                    JsonObject user = json(ex);
                    JsonObject status = new JsonObject();
                    status.addProperty("exists", user.has("email") && beacon.conversations.containsKey(user.get("email").getAsString()));
                    send(ex, 200, status);
                } else if (p.length == 2 && what.equals("attachments") && method.equals("POST")) {
                    upload(ex);
                } else if (p.length == 2 && what.equals("push-tokens") && method.equals("POST")) {
                    pushToken(ex, beacon, email);
                } else if (what.equals("conversations")) {
                    if (email == null) {
                        send(ex, 401, error("no customer"));
                        return;
                    }
                    conversations(ex, beacon, p, method, email, query);
                } else {
                    send(ex, 404, error("no such call"));
                }
            }
        } catch (RuntimeException e) {
            send(ex, 400, error(String.valueOf(e.getMessage())));
        }
    }

    private void conversations(HttpExchange ex, Beacon beacon, String[] p, String method, String email,
                               Map<String, String> query) throws IOException {
        List<Conversation> mine = beacon.conversations.computeIfAbsent(email, k -> new ArrayList<>());
        if (p.length == 2 && method.equals("GET")) {
            List<Conversation> newest = new ArrayList<>(mine);
            java.util.Collections.reverse(newest);
            int page = page(query);
            JsonArray items = new JsonArray();
            for (Conversation c : slice(newest, page)) items.add(conversationPreview(c));
            send(ex, 200, paged("items", items, page, newest.size()));
        } else if (p.length == 2 && method.equals("POST")) {
            JsonObject body = json(ex);
            Conversation c = new Conversation(String.valueOf(nextConversationId++), body.get("subject").getAsString(),
                    body.has("customFields") ? body.getAsJsonObject("customFields") : new JsonObject(),
                    body.get("timeline"));
            JsonObject thread = thread("message", body.get("message").getAsString(),
                    author(true, body.has("name") ? body.get("name").getAsString() : email), attachmentsOf(body));
            thread.addProperty("customerViewed", true);
            c.threads.add(thread);
            mine.add(c);
            send(ex, 201, conversation(c));
        } else if (p.length == 3 && p[2].equals("unread") && method.equals("GET")) {
            int count = 0;
            for (Conversation c : mine) for (JsonObject t : c.threads) if (!t.get("customerViewed").getAsBoolean()) count++;
            JsonObject unread = new JsonObject();
            unread.addProperty("count", count);
            send(ex, 200, unread);
        } else {
            Conversation c = null;
            for (Conversation each : mine) if (each.id.equals(p[2])) c = each;
            if (c == null) {
                send(ex, 404, error("no conversation " + p[2]));
            } else if (p.length == 3 && method.equals("GET")) {
                send(ex, 200, conversation(c));
            } else if (p.length == 4 && p[3].equals("threads") && method.equals("GET")) {
                List<JsonObject> newest = new ArrayList<>(c.threads);
                java.util.Collections.reverse(newest);
                int page = page(query);
                send(ex, 200, paged("threads", GSON.toJsonTree(slice(newest, page)).getAsJsonArray(), page, newest.size()));
            } else if (p.length == 4 && p[3].equals("replies") && method.equals("POST")) {
                JsonObject body = json(ex);
                JsonObject thread = thread("message", body.get("body").getAsString(), author(true, email), attachmentsOf(body));
                thread.addProperty("customerViewed", true);
                c.threads.add(thread);
                send(ex, 201, thread);
            } else if (p.length == 6 && p[3].equals("threads") && p[5].equals("read") && method.equals("PUT")) {
                for (JsonObject t : c.threads) if (t.get("id").getAsString().equals(p[4])) t.addProperty("customerViewed", true);
                send(ex, 204, null);
            } else if (p.length == 5 && p[3].equals("attachments") && method.equals("GET")) {
                Attachment a = attachments.get(p[4]);
                if (a == null || !mentions(c, a.id)) {
                    send(ex, 404, error("no attachment " + p[4]));
                    return;
                }
                ex.getResponseHeaders().set("Content-Type", a.mime);
                ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + a.name + "\"");
                ex.sendResponseHeaders(200, a.bytes.length);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(a.bytes);
                }
            } else {
                send(ex, 404, error("no such call"));
            }
        }
    }

    /** A device subscribes its push token to the replies of one of the customer's conversations. */
    private void pushToken(HttpExchange ex, Beacon beacon, String email) throws IOException {
        JsonObject body = json(ex);
        String conversationId = body.get("conversationId").getAsString();
        boolean mine = false;
        if (email != null) for (Conversation c : beacon.conversations.getOrDefault(email, List.of())) mine |= c.id.equals(conversationId);
        if (!mine) {
            send(ex, 404, error("no conversation " + conversationId));
            return;
        }
        beacon.pushTokens.computeIfAbsent(conversationId, k -> new HashSet<>()).add(body.get("token").getAsString());
        send(ex, 204, null);
    }

    private void search(HttpExchange ex, Beacon beacon, String q, int page) throws IOException {
        List<JsonObject> hits = new ArrayList<>();
        String[] words = q.toLowerCase(Locale.ROOT).trim().split("\\s+");
        for (JsonObject a : beacon.articles.values()) {
            String hay = (a.get("name").getAsString() + " " + a.get("text").getAsString()).toLowerCase(Locale.ROOT);
            boolean all = !q.isBlank();
            for (String w : words) all &= hay.contains(w);
            if (all) hits.add(preview(a));
        }
        send(ex, 200, paged("items", GSON.toJsonTree(slice(hits, page)).getAsJsonArray(), page, hits.size()));
    }

    /** One rating per device and article; a second one is a conflict. */
    private void feedback(HttpExchange ex, Beacon beacon, String articleId, String device) throws IOException {
        if (!beacon.articles.containsKey(articleId)) {
            send(ex, 404, error("no article " + articleId));
            return;
        }
        String rating = json(ex).get("rating").getAsString();
        if (!beacon.ratings.computeIfAbsent(articleId, k -> new HashSet<>()).add(String.valueOf(device))) {
            send(ex, 409, error("already rated"));
            return;
        }
        Map<String, Integer> counts = rating.equals("POSITIVE") ? beacon.positive : beacon.negative;
        counts.merge(articleId, 1, Integer::sum);
        send(ex, 200, null);
    }

    /** The article with linkedArticleIds: the URL of each other article its text links to -> that article's id. */
    private JsonObject withLinks(Beacon beacon, JsonObject article) {
        JsonObject links = new JsonObject();
        String text = article.get("text").getAsString();
        for (JsonObject other : beacon.articles.values()) {
            String url = other.get("url").getAsString();
            if (other != article && text.contains("href=\"" + url + "\"")) links.addProperty(url, other.get("id").getAsString());
        }
        JsonObject copy = article.deepCopy();
        copy.add("linkedArticleIds", links);
        return copy;
    }

    /** A first article view opens a docs session: the SDK sends its cookies back afterwards. */
    private void docsCookies(HttpExchange ex) {
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        String session = null;
        if (cookie != null) for (String part : cookie.split(";")) {
            String[] kv = part.trim().split("=", 2);
            if (kv[0].equals("beacon_docs_session_id") && kv.length == 2 && docsSessions.contains(kv[1])) session = kv[1];
        }
        if (session == null) {
            session = UUID.randomUUID().toString();
            docsSessions.add(session);
            ex.getResponseHeaders().add("Set-Cookie", "beacon_docs_session_id=" + session + "; Path=/");
            ex.getResponseHeaders().add("Set-Cookie", "beacon_docs_visit=" + UUID.randomUUID() + "; Path=/");
        }
    }

    private void upload(HttpExchange ex) throws IOException {
        byte[] bytes;
        try (InputStream in = ex.getRequestBody()) {
            bytes = in.readAllBytes();
        }
        String name = ex.getRequestHeaders().getFirst("X-File-Name");
        String mime = ex.getRequestHeaders().getFirst("Content-Type");
        Attachment a = new Attachment(UUID.randomUUID().toString(), name == null ? "file" : name,
                mime == null ? "application/octet-stream" : mime, bytes);
        attachments.put(a.id, a);
        JsonObject id = new JsonObject();
        id.addProperty("id", a.id);
        send(ex, 201, id);
    }

    // ---- JSON shapes ----

    private JsonObject preview(JsonObject article) {
        JsonObject preview = new JsonObject();
        for (String key : new String[] {"id", "name", "url", "preview"}) preview.add(key, article.get(key));
        return preview;
    }

    private JsonObject conversationPreview(Conversation c) {
        JsonObject o = new JsonObject();
        o.addProperty("id", c.id);
        o.addProperty("subject", c.subject);
        o.addProperty("threadCount", c.threads.size());
        JsonObject last = c.threads.get(c.threads.size() - 1);
        o.add("preview", last.get("body"));
        o.add("updatedAt", last.get("createdAt"));
        return o;
    }

    private JsonObject conversation(Conversation c) {
        JsonObject o = new JsonObject();
        o.addProperty("id", c.id);
        o.addProperty("subject", c.subject);
        o.addProperty("threadCount", c.threads.size());
        List<JsonObject> newest = new ArrayList<>(c.threads);
        java.util.Collections.reverse(newest);
        o.add("threads", GSON.toJsonTree(slice(newest, 1)));
        JsonObject first = c.threads.get(0);
        JsonObject firstThread = new JsonObject();
        firstThread.add("id", first.get("id"));
        firstThread.add("preview", first.get("body"));
        firstThread.add("createdAt", first.get("createdAt"));
        firstThread.add("createdBy", first.get("createdBy"));
        o.add("firstThread", firstThread);
        return o;
    }

    private JsonObject thread(String type, String body, JsonObject createdBy, JsonArray attachmentList) {
        JsonObject t = new JsonObject();
        t.addProperty("id", UUID.randomUUID().toString());
        t.addProperty("type", type);
        t.addProperty("body", body);
        t.addProperty("createdAt", now());
        t.add("createdBy", createdBy);
        t.add("attachments", attachmentList);
        return t;
    }

    private JsonObject author(boolean isSelf, String name) {
        JsonObject a = new JsonObject();
        a.addProperty("isSelf", isSelf);
        a.addProperty("name", name);
        StringBuilder initials = new StringBuilder();
        for (String w : name.trim().split("\\s+")) if (!w.isEmpty() && initials.length() < 2) initials.append(Character.toUpperCase(w.charAt(0)));
        a.addProperty("initials", initials.toString());
        return a;
    }

    private JsonArray attachmentsOf(JsonObject body) {
        JsonArray list = new JsonArray();
        if (body.has("attachmentIds")) for (JsonElement id : body.getAsJsonArray("attachmentIds")) {
            Attachment a = attachments.get(id.getAsString());
            if (a == null) throw new IllegalArgumentException("unknown attachment " + id.getAsString());
            JsonObject o = new JsonObject();
            o.addProperty("id", a.id);
            o.addProperty("filename", a.name);
            o.addProperty("mimeType", a.mime);
            o.addProperty("size", a.bytes.length);
            list.add(o);
        }
        return list;
    }

    private boolean mentions(Conversation c, String attachmentId) {
        for (JsonObject t : c.threads) for (JsonElement a : t.getAsJsonArray("attachments"))
            if (a.getAsJsonObject().get("id").getAsString().equals(attachmentId)) return true;
        return false;
    }

    private Conversation findConversation(Beacon beacon, String id) {
        for (List<Conversation> list : beacon.conversations.values()) for (Conversation c : list) if (c.id.equals(id)) return c;
        throw new IllegalArgumentException("no conversation " + id);
    }

    private static <T> List<T> slice(List<T> all, int page) {
        int from = Math.min((page - 1) * PAGE_SIZE, all.size());
        return all.subList(from, Math.min(from + PAGE_SIZE, all.size()));
    }

    private static JsonObject paged(String key, JsonArray items, int page, int total) {
        JsonObject o = new JsonObject();
        o.add(key, items);
        JsonObject paging = new JsonObject();
        paging.addProperty("page", page);
        paging.addProperty("hasMore", page * PAGE_SIZE < total);
        o.add("paging", paging);
        return o;
    }

    private static JsonObject error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        return o;
    }

    private static String now() {
        return OffsetDateTime.now(ZoneOffset.UTC).withNano(0).toString();
    }

    private static int page(Map<String, String> query) {
        return Math.max(1, Integer.parseInt(query.getOrDefault("page", "1")));
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return q;
    }

    private static JsonObject json(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    private static void send(HttpExchange ex, int status, JsonElement body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, status == 204 || bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
