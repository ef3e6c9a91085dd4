// Stands in for the app's own server (sign-in, sync, run uploads, reports, feedback, backups), the
// MyFitnessPal diary API and the version check, which cannot be reached here: one small working server
// on loopback (plain http, com.sun.net.httpserver) that keeps its data in memory. start() returns its
// base URL; the system property "server.url" set to it points the app's addresses here (ServerConfig).
// Google sign-in tokens are the ones googleToken() issued, as Google's account service would.
package com.taltarex.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Facebook sign-in here accepts any non-empty id and token, and the diary API accepts any non-null
 * access_token; neither is checked with the service, whereas the real services reject tokens they
 * did not issue. Crash reports, anonymous feedback and file uploads are answered OK, and their
 * contents are kept only in the request log that received(path) reads.
 */
public final class SyncServer {

    /** One request as the server got it: path, query parameters, body and the signed-in account. */
    public static final class Received {
        public final String path;
        public final Map<String, String> params;
        public final byte[] body;
        public final String account;

        Received(String path, Map<String, String> params, byte[] body, String account) {
            this.path = path;
            this.params = params;
            this.body = body;
            this.account = account;
        }

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    static final class User {
        final String clientId;
        final String runUser;
        String googleEmail, googleId, facebookId, facebookName;
        final Map<Long, JsonObject> plans = new LinkedHashMap<Long, JsonObject>();
        final Map<String, JsonObject> purchases = new LinkedHashMap<String, JsonObject>();
        boolean debug;
        int uploadDb;

        User(int id) {
            clientId = "C" + id;
            runUser = "U" + id;
        }
    }

    private static HttpServer server;
    private static String base;
    private static final Map<String, User> users = new LinkedHashMap<String, User>();
    private static final Map<String, User> runTokens = new HashMap<String, User>();
    private static final Map<String, String> googleTokens = new HashMap<String, String>();
    private static final Map<String, String> googleSessions = new HashMap<String, String>();
    private static final List<Received> received = new ArrayList<Received>();
    private static int lastId;
    private static long lastHighwater;
    private static String version;

    private SyncServer() {
    }

    /** Starts a fresh server (no data) on a free loopback port and returns its base URL. */
    public static String start() throws IOException {
        stop();
        synchronized (SyncServer.class) {
            users.clear();
            runTokens.clear();
            googleTokens.clear();
            googleSessions.clear();
            received.clear();
            version = null;
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", SyncServer::handle);
            RewardsServer.mount(server);
            server.start();
            base = "http://127.0.0.1:" + server.getAddress().getPort();
            return base;
        }
    }

    /** Stops the server; a request still in hand finishes first, so the lock is not held here. */
    public static void stop() {
        HttpServer running;
        synchronized (SyncServer.class) {
            running = server;
            server = null;
        }
        if (running != null) {
            running.stop(0);
        }
    }

    /** Google's account service: a sign-in token for the email, accepted by /_ah/login. */
    public static synchronized String googleToken(String email) {
        String token = "g." + UUID.randomUUID().toString().replace("-", "");
        googleTokens.put(token, email);
        return token;
    }

    /** Publishes a release: /Version answers its code and one line per change. */
    public static synchronized void publishVersion(int code, String... changes) {
        StringBuilder text = new StringBuilder().append(code);
        for (String change : changes) {
            text.append('\n').append(change);
        }
        version = text.toString();
    }

    /** The requests received on a path, oldest first. */
    public static synchronized List<Received> received(String path) {
        List<Received> list = new ArrayList<Received>();
        for (Received r : received) {
            if (r.path.equals(path)) {
                list.add(r);
            }
        }
        return list;
    }

    /** The account's runs as stored (deleted ones stay as tombstones with "deleted": true). */
    public static synchronized List<JsonObject> plans(String account) {
        User user = users.get(account);
        return user == null ? new ArrayList<JsonObject>() : new ArrayList<JsonObject>(user.plans.values());
    }

    /** Stores a run for the account as an upload from another of its devices would. */
    public static synchronized void storePlan(String account, String json) {
        storePlan(users.get(account), JsonParser.parseString(json).getAsJsonObject());
    }

    /** Records a purchase for the account as a PURCHASE report from another of its devices would. */
    public static synchronized void storePurchase(String account, String json) {
        JsonObject purchase = JsonParser.parseString(json).getAsJsonObject();
        users.get(account).purchases.put(purchase.get("productCode").getAsString(), purchase);
    }

    /**
     * The account's settings, sent with each update: debug mode, and the backup case (0: none) for which a
     * device uploads its database once.
     */
    public static synchronized void setSettings(String account, boolean debug, int uploadDb) {
        users.get(account).debug = debug;
        users.get(account).uploadDb = uploadDb;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());
            byte[] body = readAll(exchange.getRequestBody());
            synchronized (SyncServer.class) {
                Map<String, String> cookies = parseCookies(exchange);
                User user = signedIn(cookies);
                received.add(new Received(path, params, body, user == null ? null : user.clientId));
                respond(exchange, path, params, body, cookies, user);
            }
        } catch (RuntimeException e) {
            send(exchange, 400, "Bad request: " + e, false);
        } finally {
            exchange.close();
        }
    }

    private static void respond(HttpExchange exchange, String path, Map<String, String> params, byte[] body,
                                Map<String, String> cookies, User user) throws IOException {
        boolean gzip = String.valueOf(exchange.getRequestHeaders().getFirst("Accept-Encoding")).contains("gzip");
        String op = params.get("op");
        if (path.equals("/_ah/login")) {
            String email = googleTokens.get(params.get("auth"));
            if (email == null) {
                send(exchange, 401, "Invalid token", false);
                return;
            }
            String session = UUID.randomUUID().toString().replace("-", "");
            googleSessions.put(session, email);
            exchange.getResponseHeaders().add("Set-Cookie", "SACSID=" + session + "; Path=/");
            exchange.getResponseHeaders().add("Location", params.get("continue"));
            send(exchange, 302, "", false);
        } else if (path.equals("/Sync") && "GET_TOKEN".equals(op)) {
            String email = googleSessions.get(cookies.get("SACSID"));
            if (email == null) {
                send(exchange, 401, "Not signed in to Google", false);
                return;
            }
            User owner = find(email, null);
            owner = owner != null ? owner : user != null ? user : newUser();
            owner.googleEmail = email;
            owner.googleId = "G" + Integer.toHexString(email.hashCode());
            sendAuthInfo(exchange, owner);
        } else if (path.equals("/Sync") && "AUTH_FB".equals(op)) {
            String id = params.get("id");
            if (id == null || id.isEmpty() || params.get("token") == null || params.get("token").isEmpty()) {
                send(exchange, 401, "Facebook sign-in refused", false);
                return;
            }
            User owner = find(null, id);
            owner = owner != null ? owner : user != null ? user : newUser();
            owner.facebookId = id;
            owner.facebookName = "Facebook user " + id;
            sendAuthInfo(exchange, owner);
        } else if (path.equals("/Exception") || path.equals("/SendFeedbackAnon") || path.equals("/FileSaver")) {
            send(exchange, 200, "OK", false);
        } else if (path.equals("/Version")) {
            send(exchange, version == null ? 404 : 200, version == null ? "No release" : version, false);
        } else if (path.equals("/client_api/json/1.0.0")) {
            JsonObject entry = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            boolean valid = entry.has("access_token") && !entry.get("access_token").isJsonNull();
            send(exchange, valid ? 200 : 401, valid ? "{\"status\":\"success\",\"id\":" + received.size() + "}"
                    : "{\"error\":\"invalid_token\"}", false);
        } else if (user == null) {
            send(exchange, 401, "Unauthorized", false);
        } else if (path.equals("/UploadPlan")) {
            byte[] json = "true".equals(params.get("zip")) ? readAll(new GZIPInputStream(new ByteArrayInputStream(body))) : body;
            JsonObject stored = storePlan(user, JsonParser.parseString(new String(json, StandardCharsets.UTF_8)).getAsJsonObject());
            send(exchange, 200, stored.get("bitly").getAsString() + "\n" + stored.get("longlink").getAsString(), false);
        } else if (path.equals("/SendFeedback") || "INIT".equals(op) || "SET_DEVREG".equals(op)) {
            send(exchange, 200, "OK", false);
        } else if ("PURCHASE".equals(op)) {
            for (JsonElement purchase : JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonArray()) {
                user.purchases.put(purchase.getAsJsonObject().get("productCode").getAsString(), purchase.getAsJsonObject());
            }
            send(exchange, 200, "OK", false);
        } else if ("GET_UPDATE".equals(op)) {
            long since = params.containsKey("since") ? Long.parseLong(params.get("since")) : -1;
            JsonArray plans = new JsonArray();
            for (JsonObject plan : user.plans.values()) {
                if (plan.get("highwater").getAsLong() > since) {
                    JsonObject summary = plan.deepCopy();
                    summary.remove("mapdata");
                    summary.remove("dataRecord");
                    plans.add(summary);
                }
            }
            JsonArray purchases = new JsonArray();
            for (JsonObject purchase : user.purchases.values()) {
                purchases.add(purchase);
            }
            JsonObject update = new JsonObject();
            update.add("purchases", purchases);
            update.add("plans", plans);
            update.addProperty("uploadDb", user.uploadDb);
            update.add("authInfo", authInfo(user, cookies.get("RunToken")));
            update.addProperty("debug", user.debug);
            send(exchange, 200, update.toString(), gzip);
        } else if ("GET_PLAN".equals(op)) {
            for (JsonObject plan : user.plans.values()) {
                if (plan.get("key").getAsString().equals(params.get("id")) && !plan.get("deleted").getAsBoolean()) {
                    send(exchange, 200, plan.toString(), gzip);
                    return;
                }
            }
            send(exchange, 404, "No such plan", false);
        } else if ("DELETE_PLAN".equals(op)) {
            JsonObject plan = user.plans.get(Long.parseLong(params.get("compid")));
            if (plan != null) {
                for (String field : new ArrayList<String>(plan.keySet())) {
                    if (!field.equals("key") && !field.equals("completed")) {
                        plan.remove(field);
                    }
                }
                plan.addProperty("deleted", true);
                plan.addProperty("highwater", nextHighwater());
            }
            send(exchange, 200, "OK", false);
        } else {
            send(exchange, 404, "Not found", false);
        }
    }

    /**
     * A run is known by its completion time; a new one gets a key, a known one takes the new fields. The run
     * keeps the two links (short, long) made from its key.
     */
    private static JsonObject storePlan(User user, JsonObject plan) {
        long completed = plan.get("completed").getAsLong();
        JsonObject stored = user.plans.get(completed);
        if (stored == null || stored.get("deleted").getAsBoolean()) {
            stored = new JsonObject();
            stored.addProperty("key", ++lastId);
            user.plans.put(completed, stored);
        }
        for (Map.Entry<String, JsonElement> field : plan.entrySet()) {
            if (!field.getKey().equals("key")) {
                stored.add(field.getKey(), field.getValue());
            }
        }
        stored.addProperty("deleted", false);
        stored.addProperty("highwater", nextHighwater());
        stored.addProperty("bitly", base + "/r/" + stored.get("key").getAsLong());
        stored.addProperty("longlink", base + "/run?id=" + stored.get("key").getAsLong());
        return stored;
    }

    private static long nextHighwater() {
        lastHighwater = Math.max(System.currentTimeMillis(), lastHighwater + 1);
        return lastHighwater;
    }

    private static User newUser() {
        User user = new User(++lastId);
        users.put(user.clientId, user);
        return user;
    }

    private static User find(String googleEmail, String facebookId) {
        for (User user : users.values()) {
            if ((googleEmail != null && googleEmail.equals(user.googleEmail))
                    || (facebookId != null && facebookId.equals(user.facebookId))) {
                return user;
            }
        }
        return null;
    }

    private static User signedIn(Map<String, String> cookies) {
        User user = runTokens.get(cookies.get("RunToken"));
        return user != null && user.runUser.equals(cookies.get("RunUser")) ? user : null;
    }

    /** Issues a session token and answers the account's AuthInfo with the RunUser and RunToken cookies. */
    private static void sendAuthInfo(HttpExchange exchange, User user) throws IOException {
        String token = UUID.randomUUID().toString().replace("-", "");
        runTokens.put(token, user);
        exchange.getResponseHeaders().add("Set-Cookie", "RunUser=" + user.runUser + "; Path=/");
        exchange.getResponseHeaders().add("Set-Cookie", "RunToken=" + token + "; Path=/");
        send(exchange, 200, authInfo(user, token).toString(), false);
    }

    private static JsonObject authInfo(User user, String token) {
        JsonObject info = new JsonObject();
        info.addProperty("GoogleEmail", user.googleEmail);
        info.addProperty("ClientID", user.clientId);
        info.addProperty("GoogleID", user.googleId);
        info.addProperty("FacebookID", user.facebookId);
        info.addProperty("FacebookName", user.facebookName);
        info.addProperty("RunUser", user.runUser);
        info.addProperty("RunToken", token);
        return info;
    }

    private static void send(HttpExchange exchange, int code, String text, boolean gzip) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        if (gzip) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
                out.write(bytes);
            }
            bytes = zipped.toByteArray();
            exchange.getResponseHeaders().add("Content-Encoding", "gzip");
        }
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static Map<String, String> parseQuery(String query) throws IOException {
        Map<String, String> params = new LinkedHashMap<String, String>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                params.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static Map<String, String> parseCookies(HttpExchange exchange) {
        Map<String, String> cookies = new HashMap<String, String>();
        List<String> headers = exchange.getRequestHeaders().get("Cookie");
        for (String header : headers == null ? new ArrayList<String>() : headers) {
            for (String cookie : header.split("[;,]")) {
                int eq = cookie.indexOf('=');
                if (eq > 0 && !cookie.trim().startsWith("$")) {
                    cookies.put(cookie.substring(0, eq).trim(), cookie.substring(eq + 1).trim().replace("\"", ""));
                }
            }
        }
        return cookies;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
