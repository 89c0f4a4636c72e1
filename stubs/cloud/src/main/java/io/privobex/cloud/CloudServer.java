/*
 * Stand-in for the vendor's cloud, which can't be reached here: one small server, the JDK's
 * HttpServer for REST and netty-socketio for socket.io, with its state in memory. It serves what
 * the SDK calls and nothing more; tests start it in-process on free localhost ports and point the
 * SDK at it with Utils.setHostOverride(server.getHost()).
 */
package io.privobex.cloud;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public class CloudServer implements Closeable {

    private final HttpServer http;
    private final SocketIOServer socket;
    private final int socketPort;

    /** Lives: their detail for the CMS and for streaming, and their status socket. */
    public final LiveService lives;

    /** Chat: rooms, users, messages and their socket events. */
    public final ChatService chat;

    /** Chat archives, built from a room's messages. */
    public final ArchiveService archives;

    /** Images that chatrooms point at: sticker sets, stickers, avatars. */
    public final ImageService images;

    public CloudServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        try (ServerSocket probe = new ServerSocket(0)) {
            socketPort = probe.getLocalPort();
        }
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(socketPort);
        socket = new SocketIOServer(config);
        lives = new LiveService(this);
        chat = new ChatService(this);
        archives = new ArchiveService(this);
        images = new ImageService(this);
        http.start();
        socket.start();
    }

    /** host:port of the REST server, for Utils.setHostOverride. */
    public String getHost() {
        return "127.0.0.1:" + http.getAddress().getPort();
    }

    /** The base URL of the socket.io server. */
    public String getSocketUrl() {
        return "http://127.0.0.1:" + socketPort;
    }

    public SocketIOServer getSocket() {
        return socket;
    }

    /** A REST handler; what it throws becomes a 500 with the message. */
    interface Route {
        void handle(HttpExchange exchange) throws Exception;
    }

    void route(String path, final Route route) {
        http.createContext(path, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    route.handle(exchange);
                } catch (Exception e) {
                    error(exchange, 500, String.valueOf(e));
                } finally {
                    exchange.close();
                }
            }
        });
    }

    @Override
    public void close() {
        socket.stop();
        http.stop(0);
    }

    // Helpers for the services.

    static String readBody(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }

    static void respond(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static void error(HttpExchange exchange, int status, String message) throws IOException {
        respond(exchange, status, "{\"error\":" + JSONObject.quote(message) + "}");
    }

    static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> params = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                        URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    /**
     * The member named in the bearer token (a JWT whose payload carries member_id), or null for a
     * request without one.
     */
    static String memberId(HttpExchange exchange) {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ")) {
            return null;
        }
        String[] parts = auth.substring("Bearer ".length()).split("\\.");
        if (parts.length < 2) {
            return null;
        }
        try {
            String payload = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8);
            return new JSONObject(payload).optString("member_id", null);
        } catch (org.json.JSONException e) {
            return null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** A member token for tests: an unsigned JWT whose payload names the member. */
    public static String memberToken(String memberId) {
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        String header = encoder.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8));
        String payload = encoder.encodeToString(
                ("{\"member_id\":" + JSONObject.quote(memberId) + "}").getBytes(StandardCharsets.UTF_8));
        return header + "." + payload + ".";
    }
}
