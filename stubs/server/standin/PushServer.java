// Stand-in for the push service's server, which can't be had here.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the push service's server (api.push-service.example and
 * notifications-api.example), which can't be had here. It runs in-process on a free port of
 * 127.0.0.1 and keeps its users in memory:
 * - POST /v1/sdk/{app_key}/init gives a new uid when none (or an unknown one) is sent and keeps the
 *   device token;
 * - PATCH /v1/sdk/{app_key}/user/{uid} stores the game user (404 for an unknown uid);
 * - GET /v1/sdk/{app_key}/notifications?uid= serves the app's notifications from
 *   data/notifications/{app_key}.json, with "{base}" replaced by this server's address;
 * - GET /images/{name} serves data/images/{name}.
 * An app key without a notifications file is refused with 401.
 */
public class PushServer {

    private final HttpServer server;
    // users by app key + "/" + uid
    private final Map<String, JSONObject> users = new ConcurrentHashMap<>();
    private final AtomicInteger lastUid = new AtomicInteger();

    private PushServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (JSONException e) {
                send(exchange, 400, "application/json", ("{\"error\":" + JSONObject.quote(e.getMessage()) + "}").getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        });
    }

    public static PushServer start() throws IOException {
        PushServer pushServer = new PushServer();
        pushServer.server.start();
        return pushServer;
    }

    public void stop() {
        server.stop(0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public JSONObject user(String appKey, String uid) {
        return users.get(appKey + "/" + uid);
    }

    private void handle(HttpExchange exchange) throws IOException, JSONException {
        String method = exchange.getRequestMethod();
        String[] path = exchange.getRequestURI().getPath().split("/");
        if (path.length == 3 && path[1].equals("images") && method.equals("GET")) {
            byte[] image = read("/images/" + path[2]);
            send(exchange, image == null ? 404 : 200, "image/png", image == null ? new byte[0] : image);
            return;
        }
        if (path.length < 5 || !path[1].equals("v1") || !path[2].equals("sdk")) {
            send(exchange, 404, "application/json", json("error", "not found"));
            return;
        }
        String appKey = path[3];
        byte[] feed = read("/notifications/" + appKey + ".json");
        if (feed == null) {
            send(exchange, 401, "application/json", json("error", "invalid app key"));
            return;
        }
        if (path.length == 5 && path[4].equals("init") && method.equals("POST")) {
            JSONObject body = new JSONObject(body(exchange));
            JSONObject user = user(appKey, body.optString("uid"));
            if (user == null) {
                user = new JSONObject().put("uid", "u-" + lastUid.incrementAndGet());
                users.put(appKey + "/" + user.getString("uid"), user);
            }
            if (!body.optString("device_token").isEmpty()) {
                user.put("device_token", body.getString("device_token"));
            }
            send(exchange, 200, "application/json", new JSONObject()
                    .put("uid", user.getString("uid"))
                    .put("is_anonymous", !user.has("game_user_id"))
                    .put("device_token_set", user.has("device_token")).toString().getBytes(StandardCharsets.UTF_8));
        } else if (path.length == 6 && path[4].equals("user") && method.equals("PATCH")) {
            JSONObject user = user(appKey, path[5]);
            if (user == null) {
                send(exchange, 404, "application/json", json("error", "unknown uid"));
                return;
            }
            JSONObject body = new JSONObject(body(exchange));
            for (Iterator<String> keys = body.keys(); keys.hasNext(); ) {
                String key = keys.next();
                user.put(key, body.get(key));
            }
            send(exchange, 200, "application/json", json("status", true));
        } else if (path.length == 5 && path[4].equals("notifications") && method.equals("GET")) {
            if (user(appKey, query(exchange, "uid")) == null) {
                send(exchange, 404, "application/json", json("error", "unknown uid"));
                return;
            }
            String notifications = new String(feed, StandardCharsets.UTF_8).replace("{base}", baseUrl());
            send(exchange, 200, "application/json", notifications.getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 404, "application/json", json("error", "not found"));
        }
    }

    private static String query(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] parts = pair.split("=", 2);
                if (parts[0].equals(name) && parts.length == 2) {
                    return URLDecoder.decode(parts[1], StandardCharsets.UTF_8);
                }
            }
        }
        return "";
    }

    private static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static byte[] read(String resource) throws IOException {
        try (InputStream in = PushServer.class.getResourceAsStream(resource)) {
            return in == null ? null : in.readAllBytes();
        }
    }

    private static byte[] json(String key, Object value) throws JSONException {
        return new JSONObject().put(key, value).toString().getBytes(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
