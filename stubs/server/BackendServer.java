// Stand-in for the app's backend, which cannot be reached here: the auth/user, business, brand (workspaces, formats,
// templates, designs, folders, brand kit, content automation), print, scheduling, payment, AI and digital-card APIs,
// the upload bucket, the export/render service, Google's web fonts API and the design-status websocket. Plain JDK HTTP server on loopback;
// state in memory (Store), files on disk. Billing answers unpaid; AI answers "not enough tokens" to users without credits.
//
// Start: BackendServer.start(0) returns the bound port (BackendServer.wsPort() the websocket's), BackendServer.stop();
// or `java -cp <classes>:<gson.jar>:<pdfbox-android classes.jar> stubs.server.BackendServer [port]` (default 8089, websocket on port + 1).
// The app reaches it through its environment override: AppConfig.prod = AppConfig.staging = false, AppConfig.envOverride =
// true, default-prefs "prefsKeyEnvironmentOverride" = "http://stub@localhost:<port>/" (apiUrl becomes "http://api.stub@localhost:<port>/").
package stubs.server;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;
import java.util.stream.Stream;

public final class BackendServer {
    private static BackendServer running;
    /** The API version this stand-in answers (GET status). */
    public static final String API_VERSION = "2.4.0-stub";
    static final long STARTED = System.currentTimeMillis();

    final Store store;
    final WsServer ws;
    private final HttpServer http;
    private final ExecutorService pool;
    private final List<Route> routes = new ArrayList<>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final List<String> bodies = Collections.synchronizedList(new ArrayList<>());

    interface Handler { Res handle(Req q, String[] p) throws Exception; }

    private record Route(String method, Pattern pattern, Handler handler) {}

    record Part(String name, String filename, String type, byte[] data) {}

    /** Thrown by handlers to answer at once with the given response. */
    static final class Halt extends RuntimeException {
        final Res res;
        Halt(Res res) { super(null, null, false, false); this.res = res; }
    }

    static Halt halt(int status, String message) { return new Halt(Res.msg(status, message)); }

    // ---- start / stop ---------------------------------------------------------------------------

    private BackendServer(int port, int wsPort) throws IOException {
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true"); // for the renderer
        Path data = System.getProperty("stubs.server.data") != null
                ? Files.createDirectories(Path.of(System.getProperty("stubs.server.data")))
                : Files.createTempDirectory("backend-stub");
        store = new Store(data);
        ws = new WsServer(wsPort, store);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "backend-stub-http"); t.setDaemon(true); return t; });
        http.setExecutor(pool);
        http.createContext("/", this::exchange);
        AccountRoutes.register(this);
        DesignRoutes.register(this);
        ServiceRoutes.register(this);
        http.start();
    }

    /** Starts the server on 127.0.0.1 (0 = any free port) and returns the bound HTTP port. */
    public static synchronized int start(int port) throws IOException {
        if (running == null) running = new BackendServer(port, port == 0 ? 0 : port + 1);
        return running.http.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (running == null) return;
        running.http.stop(0);
        running.pool.shutdownNow();
        running.ws.close();
        if (System.getProperty("stubs.server.data") == null)
            try (Stream<Path> files = Files.walk(running.store.dataDir)) {
                files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            } catch (IOException ignored) { }
        running = null;
    }

    public static synchronized int port() { return running == null ? -1 : running.http.getAddress().getPort(); }

    public static synchronized int wsPort() { return running == null ? -1 : running.ws.port(); }

    /** The base URL to hand to the app, e.g. "http://localhost:8089/". */
    public static String baseUrl() { return "http://localhost:" + port() + "/"; }

    public static String wsUrl() { return "ws://localhost:" + wsPort() + "/"; }

    /** The texts of the mails the server sent to an address (validation codes, reset links, invitations). */
    public static synchronized List<String> mailsTo(String email) {
        List<String> out = new ArrayList<>();
        if (running != null)
            synchronized (running.store) {
                for (JsonObject m : running.store.outbox)
                    if (email.equalsIgnoreCase(Store.s(m, "to"))) out.add(Store.s(m, "text"));
            }
        return out;
    }

    /** The requests the server took, in order: method and path ("POST brand/companies/1/ai"). */
    public static synchronized List<String> requests() {
        return running == null ? List.of() : List.copyOf(running.requests);
    }

    /** The body of the last request the server took as [request] (method and path), or null. */
    public static synchronized String requestBody(String request) {
        if (running == null) return null;
        synchronized (running.requests) { int i = running.requests.lastIndexOf(request); return i < 0 ? null : running.bodies.get(i); }
    }

    /** Google Play records a purchase made in its store (a test's purchase), which the receipt check then finds. */
    public static synchronized void playPurchase(String token, String product) {
        if (running != null)
            synchronized (running.store) { running.store.playPurchases.put(token, product); }
    }

    /** The app versions the config names (a test's own release): the oldest version code that may run and the recommended one. */
    public static synchronized void appVersions(int minimum, int recommended) {
        if (running != null)
            synchronized (running.store) { running.store.androidMinimumVersion = minimum; running.store.androidRecommendedVersion = recommended; }
    }

    /** Whether the config switches credit sales on (pricing.enable_credits; a test's own config). */
    public static synchronized void creditsEnabled(boolean enabled) {
        if (running != null)
            synchronized (running.store) { running.store.creditsEnabled = enabled; }
    }

    /** The days of the yearly plan's free trial that the config offers (pricing's annual trial keys; a test's own config). */
    public static synchronized void yearlyTrial(int days) {
        if (running != null)
            synchronized (running.store) { running.store.yearlyTrialDays = days; }
    }

    /** Whether the config has the app take payments by card in place of Google Play's (pricing.payment_cautious; a test's own config). */
    public static synchronized void paymentCautious(boolean cautious) {
        if (running != null)
            synchronized (running.store) { running.store.paymentCautious = cautious; }
    }

    /**
     * Sends a push (a data message) to the app whose push token is [token], as the backend's push_token requests
     * ask: through the Firebase Messaging stand-in of this process, which hands it to the app's messaging service.
     * False when no such device is reachable (the server run on its own).
     */
    static boolean push(String token, Map<String, String> data) {
        if (token == null || token.isEmpty()) return false;
        try {
            return (Boolean) Class.forName("com.google.firebase.messaging.FirebaseMessaging")
                    .getMethod("deliver", String.class, Map.class).invoke(null, token, data);
        } catch (ReflectiveOperationException | LinkageError e) {
            System.out.println("No push service to deliver to: " + e);
            return false;
        }
    }

    public static void main(String[] args) throws Exception {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("Backend stand-in on http://localhost:" + port + "/ (websocket ws://localhost:" + wsPort() + "/), data in " + running.store.dataDir);
        Thread.currentThread().join();
    }

    // ---- routing --------------------------------------------------------------------------------

    /** Registers a handler; {name} in the pattern matches one path segment. */
    void on(String method, String pattern, Handler handler) {
        routes.add(new Route(method, Pattern.compile(pattern.replaceAll("\\{[a-z]+}", "([^/]+)")), handler));
    }

    Res dispatch(Req q) {
        boolean pathKnown = false;
        for (Route r : routes) {
            Matcher m = r.pattern.matcher(q.path);
            if (!m.matches()) continue;
            pathKnown = true;
            if (!r.method.equals(q.method) && !(r.method.equals("GET") && q.method.equals("HEAD"))) continue;
            String[] groups = new String[m.groupCount()];
            for (int i = 0; i < groups.length; i++) groups[i] = m.group(i + 1);
            synchronized (store) {
                try {
                    Res res = r.handler.handle(q, groups);
                    if (res != null) return res; // null: the next route that matches answers
                } catch (Halt h) {
                    return h.res;
                } catch (Exception e) {
                    e.printStackTrace();
                    return Res.msg(500, "Server error: " + e);
                }
            }
        }
        synchronized (store) {
            try {
                Res files = DesignRoutes.files(this, q);
                if (files != null) return files;
            } catch (Halt h) {
                return h.res;
            } catch (Exception e) {
                e.printStackTrace();
                return Res.msg(500, "Server error: " + e);
            }
        }
        return Res.msg(pathKnown ? 405 : 404, "No route for " + q.method + " " + q.path);
    }

    private void exchange(HttpExchange ex) throws IOException {
        try (ex) {
            Map<String, String> headers = new LinkedHashMap<>();
            ex.getRequestHeaders().forEach((k, v) -> headers.put(k.toLowerCase(Locale.ROOT), String.join(", ", v)));
            String host = headers.getOrDefault("host", "localhost:" + http.getAddress().getPort());
            URI uri = ex.getRequestURI();
            Req q = new Req(this, ex.getRequestMethod().toUpperCase(Locale.ROOT), uri.getPath(), uri.getRawQuery(), headers,
                    ex.getRequestBody().readAllBytes(), "http://" + host + "/");
            synchronized (requests) { requests.add(q.method + " " + q.path); bodies.add(new String(q.body, StandardCharsets.UTF_8)); }
            Res res = dispatch(q);
            res.headers.forEach((k, v) -> { for (String line : v.split("\n")) ex.getResponseHeaders().add(k, line); }); // one header line each
            if (res.type != null) ex.getResponseHeaders().add("Content-Type", res.type);
            boolean noBody = res.body == null || res.body.length == 0 || q.method.equals("HEAD") || res.status == 204;
            ex.sendResponseHeaders(res.status, noBody ? -1 : res.body.length);
            if (!noBody) try (OutputStream out = ex.getResponseBody()) { out.write(res.body); }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /** Runs the calls of business/batch one by one; answers 207 with {id, status, body} per call. */
    Res batch(Req q) {
        JsonArray out = new JsonArray();
        for (JsonElement e : q.arr()) {
            JsonObject call = e.getAsJsonObject();
            URI url = URI.create(Store.s(call, "url").replace(" ", "%20"));
            Map<String, String> headers = new LinkedHashMap<>(q.headers);
            JsonObject h = call.has("headers") ? call.getAsJsonObject("headers") : new JsonObject();
            h.keySet().forEach(k -> headers.put(k.toLowerCase(Locale.ROOT), Store.s(h, k)));
            String body = Store.s(call, "body");
            Req sub = new Req(this, Store.s(call, "method").toUpperCase(Locale.ROOT), url.getPath(), url.getRawQuery(), headers,
                    body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8), q.base);
            Res r = dispatch(sub);
            out.add(Store.obj("id", call.get("id"), "status", r.status,
                    "body", r.body == null ? null : new String(r.body, StandardCharsets.UTF_8)));
        }
        return Res.json(207, out);
    }

    // ---- requests and responses -----------------------------------------------------------------

    static final class Req {
        final BackendServer server;
        final String method, path, base, rawQuery;
        final Map<String, String> query = new LinkedHashMap<>(), headers, form = new LinkedHashMap<>();
        final Map<String, Part> parts = new LinkedHashMap<>();
        final byte[] body;
        JsonElement json;
        private Store.User user;
        private String authProblem;
        private boolean authDone;

        Req(BackendServer server, String method, String rawPath, String rawQuery, Map<String, String> headers, byte[] body, String base) {
            this.server = server;
            this.method = method;
            this.headers = headers;
            this.body = body;
            this.base = base;
            this.rawQuery = rawQuery;
            String p = (rawPath == null ? "" : rawPath).replaceAll("/{2,}", "/");
            p = p.replaceAll("^/+|/+$", "");
            if (p.startsWith("v2/")) p = p.substring(3); // the digital-card API's version prefix
            this.path = p;
            parseForm(rawQuery, query);
            String type = headers.getOrDefault("content-type", "").toLowerCase(Locale.ROOT);
            String text = new String(body, StandardCharsets.UTF_8);
            if (type.contains("multipart/form-data")) parseMultipart();
            else if (type.contains("x-www-form-urlencoded")) parseForm(text, form);
            else if (!text.isBlank() && (type.contains("json") || text.trim().startsWith("{") || text.trim().startsWith("[")))
                try { json = JsonParser.parseString(text); } catch (RuntimeException ignored) { }
        }

        private static void parseForm(String raw, Map<String, String> into) {
            if (raw == null || raw.isEmpty()) return;
            for (String pair : raw.split("&")) {
                if (pair.isEmpty()) continue;
                int i = pair.indexOf('=');
                String k = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8);
                into.put(k, i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
            }
        }

        private void parseMultipart() {
            Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(headers.get("content-type"));
            if (!m.find()) return;
            // ISO-8859-1 maps bytes to chars one to one, so file data survives the round trip
            for (String chunk : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote("--" + m.group(1)))) {
                int headEnd = chunk.indexOf("\r\n\r\n");
                if (chunk.startsWith("--") || headEnd < 0 || !chunk.endsWith("\r\n")) continue;
                String head = chunk.substring(0, headEnd);
                byte[] data = chunk.substring(headEnd + 4, chunk.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
                Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
                Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
                Matcher ct = Pattern.compile("(?i)content-type:\\s*([^\\r\\n]+)").matcher(head);
                if (!name.find()) continue;
                Part part = new Part(name.group(1), file.find() ? file.group(1) : null, ct.find() ? ct.group(1).trim() : null, data);
                parts.put(part.name(), part);
                if (part.filename() == null) form.put(part.name(), new String(data, StandardCharsets.UTF_8));
            }
        }

        JsonObject obj() { return json != null && json.isJsonObject() ? json.getAsJsonObject() : new JsonObject(); }

        JsonArray arr() { return json != null && json.isJsonArray() ? json.getAsJsonArray() : new JsonArray(); }

        /** A value from the JSON body, the form, or the query. */
        String str(String key) {
            String v = Store.s(obj(), key);
            if (v == null) v = form.get(key);
            return v != null ? v : query.get(key);
        }

        /** Every value of a query parameter, given once as key=v or repeated as key[]=v. */
        List<String> queryAll(String key) {
            return valuesOf(rawQuery, key);
        }

        /** Every value of a form field sent as key[]=v, in order (the form map keeps only the last). */
        List<String> formAll(String key) {
            boolean form = headers.getOrDefault("content-type", "").toLowerCase(Locale.ROOT).contains("x-www-form-urlencoded");
            return form ? valuesOf(new String(body, StandardCharsets.UTF_8), key) : new ArrayList<>();
        }

        /** The values of key and key[] in a url-encoded string, in order. */
        private static List<String> valuesOf(String encoded, String key) {
            Map<String, String> one = new LinkedHashMap<>();
            List<String> out = new ArrayList<>();
            if (encoded != null)
                for (String pair : encoded.split("&")) {
                    one.clear();
                    parseForm(pair, one);
                    if (one.containsKey(key)) out.add(one.get(key));
                    if (one.containsKey(key + "[]")) out.add(one.get(key + "[]"));
                }
            return out;
        }

        int queryInt(String key, int def) {
            try { return Integer.parseInt(query.getOrDefault(key, String.valueOf(def))); } catch (NumberFormatException e) { return def; }
        }

        String cookie(String name) {
            for (String c : headers.getOrDefault("cookie", "").split(";")) {
                int i = c.indexOf('=');
                if (i > 0 && c.substring(0, i).trim().equals(name)) return c.substring(i + 1).trim();
            }
            return null;
        }

        /** The signed-in user, from a bearer token, Basic credentials, the session cookies or token/hash fields. */
        Store.User user() {
            if (authDone) return user;
            authDone = true;
            Store st = server.store;
            String auth = headers.getOrDefault("authorization", "");
            if (auth.regionMatches(true, 0, "Bearer ", 0, 7) || auth.regionMatches(true, 0, "Basic ", 0, 6)) {
                String value = auth.substring(auth.indexOf(' ') + 1).trim();
                JsonObject claims = st.claims(value, false);
                if (claims != null) {
                    if (claims.has("expired")) authProblem = "Expired token";
                    else user = st.users.get(Store.l(claims, "sub"));
                } else if (auth.regionMatches(true, 0, "Basic ", 0, 6)) {
                    try {
                        String pair = new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8);
                        int i = pair.indexOf(':');
                        if (i > 0) user = st.userByToken(pair.substring(0, i), pair.substring(i + 1));
                    } catch (IllegalArgumentException ignored) { }
                    if (user == null) authProblem = "Invalid token";
                } else authProblem = "Invalid token";
            }
            if (user == null && cookie("user_token") != null) user = st.userByToken(cookie("user_token"), cookie("user_hash"));
            if (user == null && str("token") != null && str("hash") != null) user = st.userByToken(str("token"), str("hash"));
            if (user != null && user.deactivated) { user = null; authProblem = "Account deactivated"; }
            return user;
        }

        /** The signed-in user, or a 403 the app answers with a silent sign-in. */
        Store.User me() {
            Store.User u = user();
            if (u == null) throw halt(403, authProblem != null ? authProblem : "JWT Token not found");
            return u;
        }
    }

    static final class Res {
        final int status;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Res(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }

        static Res json(int status, JsonElement e) {
            return new Res(status, "application/json; charset=utf-8", e.toString().getBytes(StandardCharsets.UTF_8));
        }

        static Res ok(JsonElement e) { return json(200, e); }

        static Res msg(int status, String message) { return json(status, Store.obj("message", message)); }

        static Res none(int status) { return new Res(status, null, null); }

        /** {"status": "success"}, once the given changes (evaluated by the caller) are made. */
        static Res done(Object... changes) { return ok(Store.obj("status", "success")); }

        static Res bytes(String type, byte[] data) { return new Res(200, type, data); }
    }
}
