// Stands in for the rewards network of the SDK com.melratia.sdk, which cannot be reached here:
// /1.0/user/get_id, /1.0/user/get_config, /1.0/action/submit and the images the SDK downloads (/sdk/...).
// SyncServer.start() mounts it on its own server, so the one "server.url" points the SDK here too; data in
// memory, cleared at each start. get_id issues one user key per e-mail (the same e-mail gets its key back).
// Points rule: a submitted action earns ten points per unit of its "value", rounded (value 2.5 earns 25),
// added to its user's points. A user key it never issued is refused (401). Every /sdk/ address answers the
// same placeholder image: a small PNG of one solid colour.
package com.taltarex.stubserver;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

public final class RewardsServer {

    /** The timeouts (ms) get_config hands to the SDK. */
    static final int CONNECTION_TIMEOUT = 5000, SOCKET_TIMEOUT = 10000;

    static final class User {
        final String key;
        String appKey;
        long points;

        User(String key) {
            this.key = key;
        }
    }

    private static final Map<String, User> byEmail = new LinkedHashMap<String, User>();
    private static final Map<String, User> byKey = new LinkedHashMap<String, User>();
    private static final List<Map.Entry<String, Map<String, String>>> received = new ArrayList<>();
    private static byte[] image;

    private RewardsServer() {
    }

    /** Clears the data and serves the rewards addresses from the server. */
    static synchronized void mount(HttpServer server) throws IOException {
        byEmail.clear();
        byKey.clear();
        received.clear();
        BufferedImage solid = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        Graphics fill = solid.getGraphics();
        fill.setColor(new Color(0x2E7D32));
        fill.fillRect(0, 0, 16, 16);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(solid, "png", png);
        image = png.toByteArray();
        server.createContext("/1.0/", RewardsServer::handle);
        server.createContext("/sdk/", RewardsServer::handle);
    }

    /** The form fields of the requests received on a path, oldest first. */
    public static synchronized List<Map<String, String>> received(String path) {
        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        for (Map.Entry<String, Map<String, String>> r : received) {
            if (r.getKey().equals(path)) {
                list.add(r.getValue());
            }
        }
        return list;
    }

    private static synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> form = SyncServer.parseQuery(body.isEmpty() ? null : body);
            received.add(Map.entry(path, form));
            User user = byKey.get(form.get("user_key"));
            JsonObject answer = new JsonObject();
            if (path.startsWith("/sdk/")) {
                exchange.getResponseHeaders().add("Content-Type", "image/png");
                send(exchange, 200, image);
                return;
            } else if (path.equals("/1.0/user/get_id")) {
                String email = form.get("email");
                if (email == null || email.isEmpty() || form.getOrDefault("app_key", "").isEmpty()) {
                    sendError(exchange, 400, "e-mail and app key are required");
                    return;
                }
                user = byEmail.get(email);
                if (user == null) {
                    user = new User(UUID.randomUUID().toString().replace("-", ""));
                    byEmail.put(email, user);
                    byKey.put(user.key, user);
                }
                user.appKey = form.get("app_key");
                answer.addProperty("user_key", user.key);
            } else if (!path.equals("/1.0/user/get_config") && !path.equals("/1.0/action/submit")) {
                sendError(exchange, 404, "Not found");
                return;
            } else if (user == null) {
                sendError(exchange, 401, "Unknown user key");
                return;
            } else if (path.equals("/1.0/user/get_config")) {
                answer.addProperty("send_data", true);
                answer.addProperty("user_key", user.key);
                answer.addProperty("app_key", user.appKey);
                answer.addProperty("connection_timeout", CONNECTION_TIMEOUT);
                answer.addProperty("socket_timeout", SOCKET_TIMEOUT);
            } else {
                long points = Math.round(10 * Double.parseDouble(form.getOrDefault("value", "0")));
                user.points += points;
                answer.addProperty("points", points);
                answer.addProperty("available_points", user.points);
                answer.addProperty("message", "+" + points + " points for " + form.get("type"));
                answer.addProperty("sponsor_icon", "http://" + exchange.getRequestHeaders().getFirst("Host") + "/sdk/sponsor");
            }
            send(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            sendError(exchange, 400, "Bad request: " + e);
        } finally {
            exchange.close();
        }
    }

    /** An error as the SDK reads it: {"error": {"code": "<status>", "text": ...}}. */
    private static void sendError(HttpExchange exchange, int code, String text) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("code", String.valueOf(code));
        error.addProperty("text", text);
        JsonObject answer = new JsonObject();
        answer.add("error", error);
        send(exchange, code, answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, byte[] bytes) throws IOException {
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
