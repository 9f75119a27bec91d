// Stands in for the tenant's backend (the UserService API), serving the one tenant in tenant.json.
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

public class StubServer {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private final HttpServer mHttp;
    private final JsonObject mData;
    private final Map<String, String> mTokens = new HashMap<>();
    private final Map<String, JsonArray> mInboxes = new HashMap<>();
    private final List<JsonObject> mEvents = new ArrayList<>();
    private final List<String> mPushTokens = new ArrayList<>();

    private StubServer(int port) throws IOException {
        mData = JsonParser.parseString(Files.readString(Path.of("stubs/server/tenant.json"))).getAsJsonObject();
        mHttp = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mHttp.createContext("/", this::handle);
    }

    public static StubServer start(int port) throws IOException {
        StubServer server = new StubServer(port);
        server.mHttp.start();
        return server;
    }

    public void stop() {
        mHttp.stop(0);
    }

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8095);
        System.out.println("Stub server on port " + (args.length > 0 ? args[0] : "8095"));
        Thread.currentThread().join();
    }

    public synchronized List<JsonObject> events() {
        return new ArrayList<>(mEvents);
    }

    public synchronized List<String> pushTokens() {
        return new ArrayList<>(mPushTokens);
    }

    public synchronized JsonArray inbox(String userId) {
        return inboxOf(userId).deepCopy();
    }

    public synchronized boolean isTokenValid(String token) {
        return mTokens.containsKey(token);
    }

    public synchronized String passwordOf(String username) {
        return user(username).get("password").getAsString();
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String route = ex.getRequestMethod() + " " + ex.getRequestURI().getPath();
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String tenant = mData.getAsJsonObject("config").get("tenant_id").getAsString();
        String[] parts = route.split("/");
        if (route.startsWith("GET /img/")) {
            send(ex, 200, "image/png", png(route));
        } else if (route.equals("GET /app/" + tenant + ".json")) {
            reply(ex, 200, mData.get("application"));
        } else if (route.equals("GET /v2/user/public/config")) {
            if (tenant.equals(query.get("tenant_id"))) {
                reply(ex, 200, mData.get("config"));
            } else {
                error(ex, 404, "Tenant not found");
            }
        } else if (route.equals("POST /v2/auth/user/token") || route.equals("POST /v2/auth/user/validate")) {
            JsonObject user = basicUser(ex, tenant);
            if (user == null) {
                error(ex, 401, "Invalid username or password");
            } else if (route.endsWith("validate")) {
                reply(ex, 200, new JsonObject());
            } else {
                String token = UUID.randomUUID().toString();
                mTokens.put(token, user.get("username").getAsString());
                JsonObject response = new JsonObject();
                response.addProperty("access_token", token);
                response.addProperty("token_type", "Bearer");
                response.addProperty("expires_in", 3600);
                reply(ex, 200, response);
            }
        } else if (route.equals("POST /v1/auth/user/forgot")) {
            if (user(json(body).get("username").getAsString()) != null) {
                reply(ex, 200, new JsonObject());
            } else {
                error(ex, 404, "Unknown username");
            }
        } else {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
            JsonObject user = mTokens.containsKey(token) ? user(mTokens.get(token)) : null;
            if (user == null) {
                error(ex, 401, "Unauthorized");
            } else {
                authed(ex, route, parts, query, body, tenant, token, user);
            }
        }
    }

    private void authed(HttpExchange ex, String route, String[] parts, Map<String, String> query, String body,
                        String tenant, String token, JsonObject user) throws IOException {
        JsonArray inbox = inboxOf(user.get("id").getAsString());
        if (route.equals("GET /v1/user/current")) {
            JsonObject copy = user.deepCopy();
            copy.remove("password");
            reply(ex, 200, copy);
        } else if (route.equals("GET /v1/user/sso")) {
            reply(ex, 200, mData.get("ssos"));
        } else if (route.matches("GET /v1/user/sso/[^/]+/login")) {
            JsonObject sso = find(mData.getAsJsonArray("ssos"), parts[4]);
            if (sso == null) {
                error(ex, 404, "SSO not found");
                return;
            }
            JsonObject response = new JsonObject();
            response.addProperty("url", sso.get("login_url").getAsString() + "?redirect_url="
                    + URLEncoder.encode(query.getOrDefault("redirect_url", ""), StandardCharsets.UTF_8));
            reply(ex, 200, response);
        } else if (route.equals("GET /v1/user/app")) {
            JsonObject version = new JsonObject();
            version.addProperty("url", "http://127.0.0.1:" + mHttp.getAddress().getPort() + "/app/" + tenant + ".json");
            version.addProperty("version", mData.get("app_version").getAsInt());
            version.addProperty("hash", md5(GSON.toJson(mData.get("application"))));
            reply(ex, 200, version);
        } else if (route.matches("GET /v1/user/content/pages/[^/]+")) {
            JsonObject page = find(mData.getAsJsonObject("application").getAsJsonArray("pages"), parts[5]);
            if (page == null) {
                error(ex, 404, "Page not found");
                return;
            }
            JsonObject response = new JsonObject();
            response.add("page", page);
            reply(ex, 200, response);
        } else if (route.equals("GET /v1/user/inbox")) {
            int count = 0;
            for (JsonElement message : inbox) {
                count += message.getAsJsonObject().get("metadata").isJsonNull() ? 0 : 1;
            }
            JsonObject pagination = new JsonObject();
            pagination.addProperty("count", count);
            JsonObject response = new JsonObject();
            response.add("inbox_messages", inbox);
            response.add("pagination", pagination);
            reply(ex, 200, response);
        } else if (route.equals("DELETE /v1/user/inbox/all")) {
            for (JsonElement message : inbox) {
                message.getAsJsonObject().add("metadata", JsonNull.INSTANCE);
            }
            reply(ex, 200, new JsonObject());
        } else if (route.matches("(PUT|DELETE) /v1/user/inbox/[^/]+")) {
            JsonObject message = find(inbox, parts[4]);
            if (message == null) {
                error(ex, 404, "Message not found");
            } else {
                if (route.startsWith("PUT")) {
                    message.addProperty("read", Boolean.parseBoolean(query.get("read_status")));
                } else {
                    message.add("metadata", JsonNull.INSTANCE);
                }
                reply(ex, 200, new JsonObject());
            }
        } else if (route.equals("POST /v1/user/analytics/event")) {
            mEvents.add(json(body));
            reply(ex, 200, new JsonObject());
        } else if (route.equals("POST /v1/user/messaging/register/gcm")) {
            String pushToken = json(body).get("token").getAsString();
            if (!mPushTokens.contains(pushToken)) {
                mPushTokens.add(pushToken);
            }
            reply(ex, 200, new JsonObject());
        } else if (route.equals("POST /v1/user/current/reset_password")) {
            JsonObject request = json(body);
            if (!user.get("password").equals(request.get("current_password"))) {
                error(ex, 400, "Current password is incorrect");
            } else {
                user.add("password", request.get("new_password"));
                reply(ex, 200, new JsonObject());
            }
        } else if (route.equals("POST /v1/user/current/logout")) {
            mTokens.remove(token);
            JsonElement pushToken = json(body).get("token");
            if (pushToken != null) {
                mPushTokens.remove(pushToken.getAsString());
            }
            reply(ex, 200, new JsonObject());
        } else {
            error(ex, 404, "Not found");
        }
    }

    private JsonObject basicUser(HttpExchange ex, String tenant) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Basic ") || !tenant.equals(ex.getRequestHeaders().getFirst("X-Tenant-Id"))) {
            return null;
        }
        String[] credentials = new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8).split(":", 2);
        JsonObject user = user(credentials[0]);
        return user != null && credentials.length == 2 && user.get("password").getAsString().equals(credentials[1]) ? user : null;
    }

    private JsonObject user(String username) {
        for (JsonElement user : mData.getAsJsonArray("users")) {
            if (user.getAsJsonObject().get("username").getAsString().equals(username)) {
                return user.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonArray inboxOf(String userId) {
        return mInboxes.computeIfAbsent(userId, id -> mData.getAsJsonArray("inbox").deepCopy());
    }

    private static JsonObject find(JsonArray array, String id) {
        for (JsonElement element : array) {
            if (element.getAsJsonObject().get("id").getAsString().equals(id)) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject json(String body) {
        return body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return map;
    }

    /** A solid PNG whose colour comes from the requested name. */
    private static byte[] png(String name) throws IOException {
        BufferedImage image = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
        int[] pixels = new int[320 * 180];
        Arrays.fill(pixels, name.hashCode() & 0xffffff);
        image.setRGB(0, 0, 320, 180, pixels, 0, 320);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static String md5(String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void error(HttpExchange ex, int code, String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("message", message);
        error.addProperty("code", code);
        reply(ex, code, error);
    }

    private static void reply(HttpExchange ex, int code, JsonElement json) throws IOException {
        send(ex, code, "application/json", GSON.toJson(json).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}
