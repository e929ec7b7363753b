// Stand-in for the app's API server (ServerConfig.apiHost), its member-area pages (ServerConfig.myHost), the help
// site's FAQ page (ServerConfig.helpHost), the speed-test downloads and uploads (ServerConfig.speedTestHost) and
// Facebook's Graph "me" after a Facebook login, which can't be had: HTTPS on loopback with a certificate made at start,
// every answer computed from the state below. Payment pages answer unpaid; only a test's own recordPayment
// call adds paid credit.
package com.bravirio.stubs.api;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class ApiServer {

    /**
     * Countries: cca2, cca3, name, dial code, currency, landline, mobile and SMS rate per minute/message,
     * exit code and trunk code (null: none).
     */
    private static final Object[][] COUNTRIES = {
            {"DE", "DEU", "Germany", "49", "EUR", 0.019f, 0.059f, 0.079f, "00", "0"},
            {"AT", "AUT", "Austria", "43", "EUR", 0.021f, 0.069f, 0.079f, "00", "0"},
            {"CH", "CHE", "Switzerland", "41", "CHF", 0.029f, 0.089f, 0.099f, "00", "0"},
            {"FR", "FRA", "France", "33", "EUR", 0.019f, 0.069f, 0.079f, "00", "0"},
            {"NL", "NLD", "Netherlands", "31", "EUR", 0.019f, 0.069f, 0.079f, "00", "0"},
            {"GB", "GBR", "United Kingdom", "44", "GBP", 0.015f, 0.049f, 0.069f, "00", "0"},
            {"US", "USA", "United States", "1", "USD", 0.012f, 0.012f, 0.049f, "011", "1"},
            {"TR", "TUR", "Turkey", "90", "EUR", 0.049f, 0.149f, 0.099f, "00", "0"},
            {"NO", "NOR", "Norway", "47", "NOK", 0.019f, 0.069f, 0.079f, "00", null},
    };
    /** Credit products: id, price. */
    private static final Object[][] PRODUCTS = {{"credit.5", 5f}, {"credit.10", 10f}, {"credit.20", 20f}};
    /** Minutes packages: cca3, minutes, period length, period unit (d or m), price. */
    private static final Object[][] PACKAGES = {
            {"DEU", 100, 30, "d", 2.99f}, {"DEU", 300, 1, "m", 6.99f}, {"TUR", 60, 30, "d", 4.99f}, {"USA", 500, 30, "d", 3.99f}};

    /** The help site's FAQ page (ServerConfig.helpHost). */
    private static final String FAQ_PAGE = "<html><body><h1>FAQ</h1>"
            + "<h2>How do I top up my credit?</h2><p>Open the credit tab and choose an amount.</p>"
            + "<h2>Why can I not call?</h2><p>Calls need a network connection and credit.</p>"
            + "<h2>How do I change my number?</h2><p>Settings, Account, phone number.</p></body></html>";

    private static final KeyStore TRUSTED = emptyKeyStore();
    private static ApiServer current;

    private final ObjectMapper json = new ObjectMapper();
    private final HttpsServer server;
    private final String pin;
    private final X509Certificate certificate;
    private final Map<Integer, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Integer> tokens = new LinkedHashMap<>();
    private final Map<String, Voucher> vouchers = new LinkedHashMap<>();
    private final List<String[]> outbox = new ArrayList<>();
    /** Facebook's side: its users by id, each with {access token, e-mail or null}. */
    private final Map<String, String[]> facebookUsers = new LinkedHashMap<>();
    private String sipServer = "127.0.0.1:5061";
    private int nextId = 1000;

    private ApiServer(HttpsServer server, X509Certificate certificate) throws Exception {
        this.server = server;
        this.certificate = certificate;
        this.pin = pinOf(certificate);
        // The vouchers the server holds from the start: one to redeem (once per account), one expired.
        long day = 86400000L;
        addVoucher("WELCOME5", 5f, "credit", System.currentTimeMillis() + 365 * day, 1000, false);
        addVoucher("SUMMER5", 5f, "credit", System.currentTimeMillis() - day, 1000, false);
    }

    // ------------------------------------------------------------------ start, TLS, test-only calls

    /**
     * Starts on a free loopback port with a key and certificate made now, makes this JVM trust that
     * certificate (see trustInThisJvm) and returns "127.0.0.1:port", the value for
     * ServerConfig.apiHost and ServerConfig.myHost. The running server is {@link #current()}.
     */
    public static String start() throws Exception {
        current = launch();
        current.trustInThisJvm();
        return current.hostPort();
    }

    /** The server the last start() started, for a test's own calls. */
    public static ApiServer current() {
        return current;
    }

    private static ApiServer launch() throws Exception {
        File dir = Files.createTempDirectory("api-server").toFile();
        File store = new File(dir, "api.p12");
        char[] secret = UUID.randomUUID().toString().toCharArray();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", new String(secret),
                "-keypass", new String(secret), "-alias", "api", "-keyalg", "EC", "-groupname", "secp256r1",
                "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1,dns:localhost", "-validity", "2")
                .redirectErrorStream(true).start();
        String log = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (keytool.waitFor() != 0) throw new IOException("keytool failed: " + log);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, secret);
        }
        store.delete();
        dir.delete();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, secret);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, new SecureRandom());

        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "api-server");
            t.setDaemon(true);
            return t;
        }));
        ApiServer api = new ApiServer(https, (X509Certificate) keys.getCertificate("api"));
        https.createContext("/", api::handle);
        https.start();
        return api;
    }

    public String hostPort() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    /** The pin /certs hands out: "sha256/" + base64 of the SHA-256 of the certificate's public key. */
    public String pin() {
        return pin;
    }

    /**
     * Makes this JVM trust the server's certificate besides the platform's own authorities, as a
     * test device trusts an added authority. Certificate and host name checks stay in force.
     */
    public void trustInThisJvm() throws Exception {
        trust(certificate);
    }

    /** Adds a certificate to the authorities this JVM trusts for HTTPS, keeping the platform's own. */
    public static synchronized void trust(Certificate extra) throws Exception {
        if (TRUSTED.size() == 0) {
            TrustManagerFactory platform = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            platform.init((KeyStore) null);
            for (TrustManager tm : platform.getTrustManagers())
                if (tm instanceof X509TrustManager)
                    for (X509Certificate ca : ((X509TrustManager) tm).getAcceptedIssuers())
                        TRUSTED.setCertificateEntry("ca" + TRUSTED.size(), ca);
        }
        TRUSTED.setCertificateEntry("extra" + TRUSTED.size(), extra);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(TRUSTED);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, tmf.getTrustManagers(), new SecureRandom());
        SSLContext.setDefault(context);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }

    public void stop() {
        server.stop(0);
    }

    /** The SIP server (host:port) that /messaging/sip hands out. */
    public synchronized void setSipServer(String hostPort) {
        sipServer = hostPort;
    }

    /** Test only: a payment went through; adds the credit and an invoice. */
    public synchronized void recordPayment(int accountId, float amount) {
        Account acc = accounts.get(accountId);
        acc.credit += amount;
        addInvoice(acc, "Credit top-up", amount, 0, "test");
    }

    /** An invoice, newest first: a payment bills its amount, a voucher bills nothing and adds extra credit. */
    private void addInvoice(Account acc, String description, float amount, float extraCredit, String source) {
        ObjectNode inv = json.createObjectNode();
        int id = 1 + acc.invoices.size();
        inv.put("id", id).put("external_id", "INV-" + acc.id + "-" + id).put("invoice_date", iso(System.currentTimeMillis()))
                .put("description", description).put("amount_incl_vat", amount)
                .put("amount_excl_vat", Math.round(amount / 1.19 * 100) / 100.0)
                .put("amount_vat", Math.round((amount - amount / 1.19) * 100) / 100.0).put("currency", acc.currency)
                .put("extra_credit", extraCredit).put("line1", acc.email).put("payment_source", source).put("state", "paid")
                .put("transaction_id", UUID.randomUUID().toString()).put("website", "https://" + hostPort());
        acc.invoices.add(0, inv);
    }

    /** Test only: locks or unlocks an account; a locked account gets 423 on every call. */
    public synchronized void lockAccount(int accountId, boolean locked) {
        accounts.get(accountId).locked = locked;
    }

    /**
     * An account as the operator creates it (the same checks as POST /account), with its number not yet
     * validated; returns its id.
     */
    public synchronized int addAccount(String email, String password, String number) throws Exception {
        ObjectNode in = json.createObjectNode().put("email", email).put("password", password)
                .put("phone_number", number).put("language", "en");
        try {
            return Integer.parseInt(createAccount(in).get("account_id").asText());
        } catch (Reply r) {
            throw new IllegalArgumentException(r.body);
        }
    }

    /** Test only: a call of the given length was made; it is billed at the destination's rate and listed. */
    public synchronized void addCall(int accountId, String to, int seconds) {
        Account acc = accounts.get(accountId);
        Object[] country = countryOfNumber(to);
        float rate = country == null ? 0.5f : (float) country[5];
        int minutes = (seconds + 59) / 60;
        double cost = Math.min(acc.credit, minutes * rate);
        charge(acc, cost);
        ObjectNode call = json.createObjectNode();
        call.put("id", acc.calls.size() + 1).put("raw_zone", country == null ? "other" : (String) country[2])
                .put("cost", cost).put("balance", acc.credit).put("duration", seconds).put("duration_round", minutes * 60)
                .put("date", iso(System.currentTimeMillis())).put("to", "+" + digits(to)).put("from", acc.phones.isEmpty() ? "" : acc.phones.get(0).number)
                .put("type", "call").put("destination_type", "landline").put("cca3", country == null ? "" : (String) country[1])
                .put("tariff", rate).putNull("carrier").putNull("dialin_number");
        acc.calls.add(call);
    }

    /** Test only: a voucher worth value that can be redeemed maxUses times until validTo (millis). */
    public synchronized void addVoucher(String code, float value, String type, long validTo, int maxUses, boolean autoRedeem) {
        Voucher v = new Voucher();
        v.code = code;
        v.value = value;
        v.type = type;
        v.validTo = validTo;
        v.maxUses = maxUses;
        v.autoRedeem = autoRedeem;
        vouchers.put(code, v);
    }

    /** Test only: the account has a stored payment method (id, type, description), which auto top-up can use. */
    public synchronized void addPaymentMethod(int accountId, int id, String type, String description) {
        accounts.get(accountId).paymentMethod = json.createObjectNode().put("id", id).put("type", type).put("description", description);
    }

    /**
     * Facebook's login of that user to the app (a run's facebook step, a test's own call): the access token
     * Facebook hands the app, one a user and the same on each login. Graph's "me" (GET /vX.Y/me) then
     * answers for it with the user's id and, unless null, that e-mail.
     */
    public synchronized String facebookLogin(String userId, String email) {
        String[] user = facebookUsers.computeIfAbsent(userId, id -> new String[]{"fb" + UUID.randomUUID().toString().replace("-", ""), null});
        user[1] = email;
        return user[0];
    }

    /** What the server holds for the account: its account data plus facebook user, billing_address, autotopup and push tokens. */
    public synchronized JsonNode account(int accountId) {
        Account acc = accounts.get(accountId);
        ObjectNode o = (ObjectNode) accountData(acc);
        if (acc.fbUserId != null) o.put("facebook", acc.fbUserId);
        o.set("billing_address", json.valueToTree(acc.billing));
        o.put("autotopup", acc.autotopup);
        o.set("push", json.valueToTree(acc.push));
        return o;
    }

    /** Test only: a news item for the account. */
    public synchronized void addNews(int accountId, String subject, String body) {
        addNews(accountId, subject, body, null, null);
    }

    /** Test only: a news item with an action button (action e.g. goto_topuppage or a link). */
    public synchronized void addNews(int accountId, String subject, String body, String actionText, String action) {
        Account acc = accounts.get(accountId);
        ObjectNode item = json.createObjectNode();
        item.put("id", acc.news.size() + 1).put("date", iso(System.currentTimeMillis())).put("expires_in", 30 * 86400)
                .put("subject", subject).put("body", body);
        if (action != null) item.put("action", action).put("action_text", actionText);
        acc.news.add(item);
    }

    /** Messages sent: {account id, type, to, from, text} for SMS, {email, "password_reset", ...} for resets. */
    public synchronized List<String[]> outbox() {
        return new ArrayList<>(outbox);
    }

    public synchronized float credit(int accountId) {
        return (float) accounts.get(accountId).credit;
    }

    public synchronized Integer accountIdOf(String email) {
        for (Account a : accounts.values())
            if (a.email.equalsIgnoreCase(email)) return a.id;
        return null;
    }

    // ------------------------------------------------------------------ HTTP

    private static final class Reply extends Exception {
        final int status;
        final String body;

        Reply(int status, String body) {
            super(null, null, false, false);
            this.status = status;
            this.body = body;
        }
    }

    private ObjectNode entry(String code, String field, String message) {
        return json.createObjectNode().put("code", code).put("field", field).put("message", message);
    }

    private Reply error(int status, String code, String field, String message) {
        ObjectNode doc = json.createObjectNode();
        doc.putArray("errors").add(entry(code, field, message));
        return new Reply(status, doc.toString());
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String body;
        String type = "application/json";
        try {
            String path = ex.getRequestURI().getRawPath();
            Map<String, String> query = params(ex.getRequestURI().getRawQuery());
            byte[] raw = readAll(ex.getRequestBody());
            synchronized (this) {
                if (path.equals("/speedtest/down.php")) {
                    type = "application/octet-stream";
                    body = "0".repeat(Integer.parseInt(query.getOrDefault("length", "0")));
                } else if (path.equals("/speedtest/up.php")) {
                    type = "text/plain";
                    body = String.valueOf(raw.length);
                } else if (path.startsWith("/_sip/")) {
                    // One request a connection, as the SIP stack opens one per transaction.
                    ex.getResponseHeaders().set("Connection", "close");
                    body = "";
                    sip(path.substring(6), params(new String(raw, StandardCharsets.UTF_8)));
                } else if (path.equals("/app/android/faqs-voip")) {
                    type = "text/html; charset=utf-8";
                    body = FAQ_PAGE;
                } else if (path.matches("/v\\d+\\.\\d+/me")) {
                    body = facebookMe(query).toString();
                } else if (path.startsWith("/app/android/add-credit")) {
                    type = "text/html; charset=utf-8";
                    body = addCreditPage(params(new String(raw, StandardCharsets.UTF_8)), query);
                } else {
                    JsonNode in = raw.length == 0 ? json.createObjectNode() : json.readTree(raw);
                    JsonNode out = route(ex.getRequestMethod(), path, query, in, ex.getRequestHeaders().getFirst("Authorization"));
                    body = out == null ? "" : out.toString();
                }
            }
        } catch (Reply r) {
            status = r.status;
            body = r.body;
        } catch (Exception e) {
            status = 400;
            body = error(400, "400", null, String.valueOf(e.getMessage())).body;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static final Pattern ACCOUNT_PATH = Pattern.compile("/account/(-?\\d+)(/.*)?");

    private JsonNode route(String method, String path, Map<String, String> query, JsonNode in, String auth) throws Exception {
        String[] seg = path.substring(1).split("/");
        if (method.equals("GET") && path.equals("/certs")) return json.createArrayNode().add(pin);
        if (method.equals("GET") && path.equals("/countrydb")) return countries();
        if (method.equals("GET") && seg.length == 2 && seg[0].equals("rates")) return preRegisterRates(seg[1]);
        if (method.equals("POST") && path.equals("/account")) return createAccount(in);
        if (method.equals("POST") && path.equals("/token")) return login(in);
        if (method.equals("POST") && path.equals("/account/lost_password")) return lostPassword(in);
        if (method.equals("POST") && seg.length == 4 && seg[0].equals("account") && seg[1].equals("available"))
            return available(seg[2], decode(seg[3]));

        // The app's number check (SendVerificationSmsTask) sends the code it made to the number being
        // verified, from that number: free, and before a login without account (id -1) or token.
        if (method.equals("POST") && path.matches("/account/-?\\d+/messaging/sms")
                && digits(in.path("to").asText("")).equals(digits(in.path("from").asText("-")))) return verificationSms(in);
        Matcher m = ACCOUNT_PATH.matcher(path);
        if (!m.matches()) throw new Reply(404, "");
        Account acc = authorise(Integer.parseInt(m.group(1)), auth);
        String sub = m.group(2) == null ? "" : m.group(2);
        String[] s = sub.isEmpty() ? new String[0] : sub.substring(1).split("/");
        String route = method + " " + (s.length > 0 ? s[0] : "");

        switch (route) {
            case "GET ":
                return accountData(acc);
            case "GET credit":
                return creditNew(acc);
            case "PUT email":
                return changeEmail(acc, s.length > 1 ? decode(s[1]) : "");
            case "PUT language":
                if (s.length < 2 || !s[1].matches("[a-zA-Z]{2,3}")) throw error(422, "422", "language", "Invalid language");
                acc.language = s[1].toLowerCase(Locale.ROOT);
                return null;
            case "PUT password":
                String pw = in.path("password").asText("");
                if (pw.length() < 5) throw error(422, "422", "password", "Password too short");
                acc.password = pw;
                return null;
            case "POST phone_numbers":
                return addPhone(acc, in);
            case "GET calls":
                return calls(acc, query);
            case "GET invoices":
                return json.valueToTree(acc.invoices);
            case "GET news":
                return json.valueToTree(acc.news);
            case "GET rates":
                return rates(acc.currency);
            case "GET billing_address":
                return json.valueToTree(acc.billing);
            case "PUT billing_address":
                return updateBilling(acc, in);
            case "GET payment":
            case "PUT payment":
            case "POST payment":
                return payment(method, acc, s, in);
            case "POST messaging":
                return messaging(acc, s.length > 1 ? s[1] : "", in);
            case "GET invite":
                return invites(acc);
            case "POST invite":
                return s.length == 1 ? invite(acc, in) : resendInvite(acc, s);
            default:
                throw new Reply(404, "");
        }
    }

    private Account authorise(int id, String auth) throws Reply {
        Matcher m = auth == null ? null : Pattern.compile("BRAVIRIO_TOKEN token=\"([^\"]*)\"").matcher(auth);
        Integer owner = m != null && m.matches() ? tokens.get(m.group(1)) : null;
        if (owner == null) throw error(401, "401", null, "Invalid token");
        if (owner != id) throw error(403, "403", null, "Forbidden");
        Account acc = accounts.get(id);
        if (acc.locked) throw error(423, "423", null, "Account locked");
        return acc;
    }

    // ------------------------------------------------------------------ accounts

    private JsonNode createAccount(JsonNode in) throws Reply {
        String email = in.path("email").asText("");
        String number = digits(in.path("phone_number").asText(""));
        JsonNode fb = in.path("facebook");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw error(422, "422", "email", "Invalid email");
        if (fb.isMissingNode() && in.path("password").asText("").length() < 5)
            throw error(422, "422", "password", "Password too short");
        if (!fb.isMissingNode() && !facebookIssued(fb.path("user_id").asText(""), fb.path("access_token").asText("")))
            throw error(422, "422", "facebook", "Invalid facebook login");
        if (number.length() < 6 || number.length() > 15) throw error(422, "422", "phone_number", "Invalid number");
        if (!in.path("language").asText("").matches("[a-zA-Z]{2,3}")) throw error(422, "422", "language", "Invalid language");
        ArrayNode taken = json.createArrayNode();
        for (Account a : accounts.values()) {
            if (a.email.equalsIgnoreCase(email)) taken.add(entry("108.102.601", "email", "Already registered"));
            if (a.hasNumber(number)) taken.add(entry("108.103.601", "phone_number", "Already registered"));
            if (!fb.isMissingNode() && fb.path("user_id").asText().equals(a.fbUserId))
                taken.add(entry("409", "facebook", "Already registered"));
        }
        if (taken.size() > 0) {
            ObjectNode doc = json.createObjectNode();
            doc.set("errors", taken);
            throw new Reply(409, doc.toString());
        }
        Account acc = new Account();
        acc.id = nextId++;
        acc.email = email;
        acc.username = email;
        // A Facebook account gets a password too: the app reads it from the account data and logs in
        // to the member pages with it.
        acc.password = in.path("password").asText(UUID.randomUUID().toString().substring(0, 12));
        acc.fbUserId = fb.path("user_id").asText(null);
        acc.fbAccessToken = fb.path("access_token").asText(null);
        acc.language = in.path("language").asText().toLowerCase(Locale.ROOT);
        acc.mailing = "true".equals(in.path("allow_mailing").asText());
        Object[] country = countryOfNumber(number);
        acc.country = country == null ? COUNTRIES[0] : country;
        acc.currency = (String) acc.country[4];
        Phone phone = new Phone();
        phone.number = number;
        acc.phones.add(phone);
        accounts.put(acc.id, acc);
        addNews(acc.id, "Welcome", "Your account is ready.");
        addNews(acc.id, "Top up offer", "Add credit for your calls abroad.", "Top up", "goto_topuppage");
        return session(acc);
    }

    /** True when Facebook's side issued that access token to that user. */
    private boolean facebookIssued(String userId, String token) {
        String[] user = facebookUsers.get(userId);
        return user != null && user[0].equals(token);
    }

    /** Graph's "me" for an access token Facebook's side issued: id, and email when asked for and given. */
    private JsonNode facebookMe(Map<String, String> query) throws Reply {
        for (Map.Entry<String, String[]> user : facebookUsers.entrySet()) {
            if (user.getValue()[0].equals(query.get("access_token"))) {
                // Only the id goes in here, plus the e-mail when the fields parameter lists email.
                // Graph's real "me" also returns the user's name when no fields are asked for, and
                // it answers other requested fields such as name. This stub leaves out every field
                // except id and email.
                ObjectNode me = json.createObjectNode().put("id", user.getKey());
                if (user.getValue()[1] != null && Arrays.asList(query.getOrDefault("fields", "").split(",")).contains("email"))
                    me.put("email", user.getValue()[1]);
                return me;
            }
        }
        throw new Reply(400, "{\"error\":{\"message\":\"Invalid OAuth access token.\",\"type\":\"OAuthException\",\"code\":190}}");
    }

    private ObjectNode session(Account acc) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, acc.id);
        return json.createObjectNode().put("token", token).put("account_id", String.valueOf(acc.id));
    }

    private JsonNode login(JsonNode in) throws Reply {
        JsonNode fb = in.path("facebook");
        for (Account a : accounts.values()) {
            boolean match = fb.isMissingNode()
                    ? (in.path("username").asText("").equalsIgnoreCase(a.email) || in.path("username").asText("").equals(a.username))
                    && in.path("password").asText("").equals(a.password)
                    : fb.path("user_id").asText("").equals(a.fbUserId) && fb.path("access_token").asText("").equals(a.fbAccessToken);
            // A locked account still gets its session; every call on the account then answers 423.
            if (match) return session(a);
        }
        throw error(401, "401", "username", "Wrong login");
    }

    private JsonNode available(String field, String value) {
        boolean used = false;
        for (Account a : accounts.values())
            used |= field.equals("email") ? a.email.equalsIgnoreCase(value)
                    : field.equals("phone") ? a.hasNumber(digits(value)) : value.equals(a.username);
        return json.createObjectNode().put("available", !used);
    }

    private JsonNode lostPassword(JsonNode in) {
        String email = in.path("value").asText("");
        Integer id = accountIdOf(email);
        if (id != null) outbox.add(new String[]{String.valueOf(id), "password_reset", email, "", ""});
        return json.createObjectNode().put("status", id == null ? "not_found" : "ok");
    }

    private JsonNode changeEmail(Account acc, String email) throws Reply {
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw error(422, "422", "email", "Invalid email");
        Integer owner = accountIdOf(email);
        if (owner != null && owner != acc.id) throw error(409, "108.102.601", "email", "Already registered");
        acc.email = email;
        return null;
    }

    private JsonNode addPhone(Account acc, JsonNode in) throws Reply {
        String number = digits(in.path("number").asText(""));
        if (number.length() < 6 || number.length() > 15) throw error(422, "422", "number", "Invalid number");
        for (Account a : accounts.values())
            if (a != acc && a.hasNumber(number)) throw error(409, "108.103.601", "number", "Already registered");
        Phone phone = null;
        for (Phone p : acc.phones) if (p.number.equals(number)) phone = p;
        if (phone == null) {
            phone = new Phone();
            phone.number = number;
            acc.phones.add(phone);
        }
        phone.validated |= in.path("validated").asBoolean(false);
        return phone.toJson(json);
    }

    private ObjectNode creditJson(Account acc) {
        ObjectNode c = json.createObjectNode().put("value", (float) acc.credit).put("currency", acc.currency);
        long now = System.currentTimeMillis();
        double day = 0, month = 0;
        for (double[] ch : acc.charges) {
            if (now - ch[0] < 86400000L) day += ch[1];
            if (now - ch[0] < 30 * 86400000L) month += ch[1];
        }
        c.putObject("charges").put("value", (float) day).put("month", (float) month);
        return c;
    }

    private ObjectNode creditNew(Account acc) {
        ObjectNode o = json.createObjectNode();
        o.set("credit", creditJson(acc));
        o.putArray("purchased_packages");
        return o;
    }

    private JsonNode accountData(Account acc) {
        ObjectNode o = creditNew(acc);
        o.put("id", String.valueOf(acc.id)).put("password", acc.password).put("email", acc.email).put("username", acc.username)
                .put("invoice_count", acc.invoices.size()).put("cca2", (String) acc.country[0]).put("call_count", acc.calls.size())
                .put("language", acc.language).put("mailing", acc.mailing).put("service_id", "voip").put("status", "active");
        double total = 0;
        for (ObjectNode inv : acc.invoices) total += inv.get("amount_incl_vat").asDouble();
        o.put("invoice_total", (float) total);
        o.putObject("country_node").put("id", indexOf(acc.country));
        o.putObject("special_offer").put("enabled", false).put("bonus_percentage", 0);
        ArrayNode phones = o.putArray("phone_numbers");
        for (Phone p : acc.phones) phones.add(p.toJson(json));
        return o;
    }

    private JsonNode calls(Account acc, Map<String, String> query) throws Exception {
        long from = query.containsKey("show_from") ? Long.parseLong(query.get("show_from")) * 1000 : 0;
        ArrayNode list = json.createArrayNode();
        for (ObjectNode c : acc.calls)
            if (parseIso(c.get("date").asText()) >= from) list.add(c);
        return list;
    }

    private JsonNode updateBilling(Account acc, JsonNode in) throws Reply {
        String tax = in.path("tax_number").asText("");
        if (!tax.isEmpty() && !tax.replace(" ", "").toUpperCase(Locale.ROOT).matches("[A-Z]{2}[0-9A-Z]{8,12}"))
            throw error(422, "422", "tax_number", tax + " is not a valid VAT number");
        acc.billing.clear();
        in.fields().forEachRemaining(e -> acc.billing.put(e.getKey(), e.getValue().asText()));
        return null;
    }

    // ------------------------------------------------------------------ payment, vouchers, messaging

    private JsonNode payment(String method, Account acc, String[] s, JsonNode in) throws Reply {
        String what = s.length > 1 ? s[1] : "";
        if (method.equals("GET") && what.equals("options")) return paymentOptions(acc);
        if (what.equals("autotopup")) {
            if (method.equals("PUT")) {
                // Only the account's stored payment method (a test's addPaymentMethod) can pay for it.
                JsonNode pm = in.path("payment_method");
                if (!pm.isMissingNode() && (acc.paymentMethod == null || pm.path("id").asInt() != acc.paymentMethod.get("id").asInt()))
                    throw error(422, "422", "payment_method", "Unknown payment method");
                if (in.path("enabled").asBoolean(false) && acc.paymentMethod == null)
                    throw error(422, "422", "payment_method", "A payment method is needed");
                acc.autotopup = in.path("enabled").asBoolean(false);
                if (in.has("amount")) acc.autotopupAmount = in.path("amount").asInt();
                if (in.has("threshold")) acc.autotopupThreshold = in.path("threshold").asInt();
                return null;
            }
            ObjectNode o = json.createObjectNode().put("enabled", acc.autotopup)
                    .put("amount", acc.autotopupAmount).put("threshold", acc.autotopupThreshold);
            if (acc.paymentMethod == null) o.putNull("payment_method");
            else o.set("payment_method", acc.paymentMethod);
            return o;
        }
        if (what.equals("voucher") && s.length > 2) {
            if (method.equals("GET") && s[2].equals("auto-redeem")) {
                ArrayNode list = json.createArrayNode();
                for (Voucher v : vouchers.values())
                    if (v.autoRedeem && !v.usedBy.contains(acc.id))
                        list.addObject().putObject("voucher").put("code", v.code).put("valid_to", iso(v.validTo));
                return list;
            }
            if (method.equals("POST")) return redeem(acc, s[2]);
        }
        throw new Reply(404, "");
    }

    private JsonNode paymentOptions(Account acc) {
        ObjectNode o = json.createObjectNode();
        ArrayNode products = o.putArray("products");
        for (int i = 0; i < PRODUCTS.length; i++)
            products.addObject().put("id", (String) PRODUCTS[i][0]).put("price", (float) PRODUCTS[i][1])
                    .put("currency", acc.currency).put("display_position", i + 1);
        ArrayNode packages = o.putArray("packages");
        Map<String, Integer> positions = new LinkedHashMap<>();
        for (Object[] p : PACKAGES) {
            // Positions count within a country: 1 is its smart package, 2 its best.
            int position = positions.merge((String) p[0], 1, Integer::sum);
            packages.addObject().put("id", "pkg." + ((String) p[0]).toLowerCase(Locale.ROOT) + "." + p[1] + "mins." + p[2] + p[3])
                    .put("price", (float) p[4]).put("currency", acc.currency).put("display_position", position)
                    .put("allowance_seconds", (int) p[1] * 60).put("period_length", (int) p[2])
                    .put("period_type", p[3].equals("d") ? "days" : "months").put("cca3", (String) p[0]);
        }
        // No payment provider is reachable from here: no method is offered.
        o.putArray("methods");
        return o;
    }

    private JsonNode redeem(Account acc, String code) throws Reply {
        Voucher v = vouchers.get(code);
        if (v == null) throw error(422, "422", "code", "invalid");
        if (v.usedBy.contains(acc.id)) throw error(409, "409", "code", "already_redeemed");
        if (System.currentTimeMillis() > v.validTo) throw error(409, "409", "code", "expired");
        if (v.usedBy.size() >= v.maxUses) throw error(409, "409", "code", "redeemed_too_many");
        v.usedBy.add(acc.id);
        if (!"added_topup_bonus".equals(v.type)) {
            acc.credit += v.value;
            addInvoice(acc, "Voucher " + code, 0, v.value, "voucher");
        }
        ObjectNode o = json.createObjectNode();
        o.set("credit", creditJson(acc));
        o.putObject("voucher_result").put("type", v.type);
        return o;
    }

    private JsonNode messaging(Account acc, String what, JsonNode in) throws Reply {
        switch (what) {
            case "sip": {
                if (!acc.hasNumber(digits(in.path("number").asText(""))))
                    throw error(422, "422", "number", "Not a number of this account");
                if (acc.sipUser == null) {
                    acc.sipUser = "u" + acc.id;
                    acc.sipPassword = UUID.randomUUID().toString().substring(0, 12);
                }
                return json.createObjectNode().put("username", acc.sipUser).put("password", acc.sipPassword).put("server", sipServer);
            }
            case "push":
                if (in.path("token").asText("").isEmpty()) throw error(422, "422", "token", "Missing token");
                acc.push.put(in.path("app_install_id").asText(""), in.path("token").asText());
                return json.createObjectNode();
            case "sms": {
                String to = digits(in.path("to").asText(""));
                String text = in.path("text").asText("");
                if (to.length() < 6 || text.isEmpty()) throw error(422, "422", "to", "Invalid message");
                Object[] country = countryOfNumber(to);
                int segments = Math.max(1, (text.length() + 159) / 160);
                double cost = segments * (country == null ? 0.2f : (float) country[7]);
                if (acc.credit < cost) throw error(402, "402", null, "Not enough credit");
                charge(acc, cost);
                outbox.add(new String[]{String.valueOf(acc.id), in.path("type").asText(), to, in.path("from").asText(), text});
                return creditNew(acc);
            }
            default:
                throw new Reply(404, "");
        }
    }

    private JsonNode verificationSms(JsonNode in) throws Reply {
        String to = digits(in.path("to").asText(""));
        String text = in.path("text").asText("");
        if (to.length() < 6 || !text.matches("[0-9]{4}")) throw error(422, "422", "to", "Invalid message");
        outbox.add(new String[]{"-1", "verification", to, "", text});
        return json.createObjectNode();
    }

    /** The text of the last message sent to that number, or null: what the phone with that number shows. */
    public synchronized String lastMessageTo(String number) {
        String text = null;
        for (String[] m : outbox) if (m[2].equals(digits(number))) text = m[4];
        return text;
    }

    // ------------------------------------------------------------------ SIP side

    /** The URL of the SIP side, for the pjsua2 stand-in's setting "pjsua2.server". */
    public String sipUrl() {
        return "https://" + hostPort() + "/_sip";
    }

    /**
     * The SIP server's view of the accounts, asked by the pjsua2 stand-in: register checks the SIP
     * credentials (403), invite refuses a call the credit can't pay a minute of (402), bye bills
     * the call like addCall.
     */
    private void sip(String request, Map<String, String> f) throws Reply {
        Account acc = null;
        for (Account a : accounts.values())
            if (a.sipUser != null && a.sipUser.equals(f.get("user"))) acc = a;
        if (acc == null || acc.locked) throw new Reply(403, "");
        switch (request) {
            case "register":
                if (!acc.sipPassword.equals(f.get("password"))) throw new Reply(403, "");
                return;
            case "invite": {
                Object[] country = countryOfNumber(f.getOrDefault("to", ""));
                if (acc.credit < (country == null ? 0.5f : (float) country[5])) throw new Reply(402, "");
                return;
            }
            case "bye":
                addCall(acc.id, f.getOrDefault("to", ""), Integer.parseInt(f.getOrDefault("seconds", "0")));
                return;
            default:
                throw new Reply(404, "");
        }
    }

    // ------------------------------------------------------------------ invites

    private JsonNode invites(Account acc) {
        ObjectNode o = json.createObjectNode().put("inviter_bonus", "0");
        ArrayNode list = o.putArray("direct_invites");
        for (ObjectNode inv : acc.invites) {
            Integer joined = accountIdOf(inv.get("sent_to").asText());
            list.add(inv.deepCopy().put("bravirio_user_id", joined == null ? null : String.valueOf(joined)));
        }
        return o;
    }

    private JsonNode invite(Account acc, JsonNode in) throws Reply {
        String to = in.path("sent_to").asText("");
        if (!to.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw error(422, "422", "sent_to", "Invalid email");
        if (accountIdOf(to) != null) throw error(403, "403", "sent_to", "Already a user");
        for (ObjectNode inv : acc.invites)
            if (inv.get("sent_to").asText().equalsIgnoreCase(to)) throw error(409, "409", "sent_to", "Already invited");
        ObjectNode inv = json.createObjectNode().put("id", acc.invites.size() + 1).put("sent_to", to)
                .put("created_at", iso(System.currentTimeMillis()));
        acc.invites.add(inv);
        outbox.add(new String[]{String.valueOf(acc.id), "invite", to, in.path("sender_name").asText(""), ""});
        return inv;
    }

    private JsonNode resendInvite(Account acc, String[] s) throws Reply {
        for (ObjectNode inv : acc.invites)
            if (s.length == 3 && s[2].equals("resend") && inv.get("id").asText().equals(s[1])) {
                if (accountIdOf(inv.get("sent_to").asText()) != null) throw error(403, "403", "sent_to", "Already a user");
                outbox.add(new String[]{String.valueOf(acc.id), "invite", inv.get("sent_to").asText(), "", ""});
                return inv;
            }
        throw new Reply(404, "");
    }

    // ------------------------------------------------------------------ rates, countries, member pages

    private JsonNode countries() {
        ArrayNode list = json.createArrayNode();
        for (Object[] c : COUNTRIES)
            list.addObject().put("cca2", (String) c[0]).put("cca3", (String) c[1]).put("name", (String) c[2])
                    .put("dial_code", (String) c[3]).put("currency", (String) c[4])
                    .put("exit_code", (String) c[8]).put("trunk_code", (String) c[9]);
        return list;
    }

    private ArrayNode rates(String currency) {
        ArrayNode list = json.createArrayNode();
        for (Object[] c : COUNTRIES)
            list.addObject().put("cca3", (String) c[1]).put("landline", (float) c[5]).put("mobile", (float) c[6]).put("sms", (float) c[7]);
        return list;
    }

    private JsonNode preRegisterRates(String cca3) throws Reply {
        for (Object[] c : COUNTRIES)
            if (((String) c[1]).equalsIgnoreCase(cca3)) {
                ObjectNode o = json.createObjectNode().put("currency", (String) c[4]);
                o.set("discount", rates((String) c[4]));
                return o;
            }
        throw error(404, "404", "cca3", "Unknown country");
    }

    private String addCreditPage(Map<String, String> form, Map<String, String> query) throws Reply {
        Account acc = null;
        for (Account a : accounts.values())
            if (a.email.equalsIgnoreCase(form.getOrDefault("_username", "")) && form.getOrDefault("_password", "").equals(a.password))
                acc = a;
        if (acc == null) throw new Reply(401, "<html><body><h1>Login failed</h1></body></html>");
        if (acc.locked) throw new Reply(423, "<html><body><h1>Account locked</h1></body></html>");
        StringBuilder page = new StringBuilder("<html><body><h1>Add credit</h1><ul>");
        for (Object[] p : PRODUCTS)
            page.append("<li>").append(p[0]).append(": ").append(p[1]).append(' ').append(acc.currency)
                    .append(p[0].equals(query.get("preselect_product")) ? " (selected)" : "").append("</li>");
        return page.append("</ul><p>No payment provider is available here. Nothing was charged and no credit was added.</p>")
                .append("</body></html>").toString();
    }

    // ------------------------------------------------------------------ helpers and state

    private void charge(Account acc, double amount) {
        acc.credit -= amount;
        acc.charges.add(new double[]{System.currentTimeMillis(), amount});
    }

    private static Object[] countryOfNumber(String number) {
        String d = digits(number);
        Object[] best = null;
        for (Object[] c : COUNTRIES)
            if (d.startsWith((String) c[3]) && (best == null || ((String) c[3]).length() > ((String) best[3]).length()))
                best = c;
        return best;
    }

    private static int indexOf(Object[] country) {
        for (int i = 0; i < COUNTRIES.length; i++) if (COUNTRIES[i] == country) return i + 1;
        return 0;
    }

    private static String digits(String s) {
        return s.replaceAll("[^0-9]", "");
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static Map<String, String> params(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw != null && !raw.isEmpty())
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                map.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        return map;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static SimpleDateFormat isoFormat() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }

    private static String iso(long millis) {
        return isoFormat().format(new Date(millis));
    }

    private static long parseIso(String s) throws Exception {
        return isoFormat().parse(s).getTime();
    }

    private static String pinOf(Certificate c) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(c.getPublicKey().getEncoded());
        return "sha256/" + Base64.getEncoder().encodeToString(hash);
    }

    private static KeyStore emptyKeyStore() {
        try {
            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            ks.load(null, null);
            return ks;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static final class Phone {
        String number;
        boolean validated;

        ObjectNode toJson(ObjectMapper json) {
            // In E.164 with its plus, as the app sends it and reads it back (formatNumberDefault).
            return json.createObjectNode().put("number", "+" + number).put("validated", validated);
        }
    }

    private static final class Voucher {
        String code, type;
        float value;
        long validTo;
        int maxUses;
        boolean autoRedeem;
        final Set<Integer> usedBy = new HashSet<>();
    }

    private static final class Account {
        int id;
        String email, username, password, fbUserId, fbAccessToken, language, currency, sipUser, sipPassword;
        Object[] country;
        double credit;
        boolean locked, mailing, autotopup;
        int autotopupAmount = 10, autotopupThreshold = 2;
        ObjectNode paymentMethod;
        final List<Phone> phones = new ArrayList<>();
        final List<ObjectNode> calls = new ArrayList<>();
        final List<ObjectNode> invoices = new ArrayList<>();
        final List<ObjectNode> news = new ArrayList<>();
        final List<ObjectNode> invites = new ArrayList<>();
        final List<double[]> charges = new ArrayList<>();
        final Map<String, String> billing = new LinkedHashMap<>();
        final Map<String, String> push = new LinkedHashMap<>();

        boolean hasNumber(String digits) {
            for (Phone p : phones) if (p.number.equals(digits)) return true;
            return false;
        }
    }
}
