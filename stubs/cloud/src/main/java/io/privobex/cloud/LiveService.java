/*
 * Part of the stand-in for the vendor's cloud (see CloudServer): lives, as the CMS
 * (CmsServiceEndPoint) and streaming (StreamEndPoint) read and change them.
 */
package io.privobex.cloud;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class LiveService {

    /** Where lives are published: the local nginx-rtmp server (stubs/nginx-rtmp.conf). */
    public static final String RTMP_SERVER_URL = "rtmp://127.0.0.1:1935/live";

    /** One live event. Its status is one of waiting, live, ended. */
    public static class Live {
        public final String id;
        public final String ownerId;
        public final String streamKey;
        public volatile String title;
        public volatile String synopsis;
        public volatile String status = "waiting";
        public volatile String startedAt;
        public volatile int viewers;
        public volatile int hits;

        Live(String id, String ownerId) {
            this.id = id;
            this.ownerId = ownerId;
            this.streamKey = "key-" + id;
        }
    }

    private final CloudServer server;
    private final Map<String, Live> lives = new ConcurrentHashMap<>();

    LiveService(CloudServer server) {
        this.server = server;
        server.route("/api/v1/member/lives", this::handle);
    }

    /** Creates a live owned by the given member, as a POST would. */
    public Live create(String ownerId, String title) {
        Live live = new Live(UUID.randomUUID().toString().replace("-", "").substring(0, 12), ownerId);
        live.title = title;
        lives.put(live.id, live);
        return live;
    }

    public Live get(String id) {
        return lives.get(id);
    }

    /** Changes a live's status (and its start time when it goes live), and tells its followers. */
    public void setStatus(Live live, String status) {
        live.status = status;
        if ("live".equals(status) && live.startedAt == null) {
            live.startedAt = java.time.Instant.now().toString();
        }
        changed(live);
    }

    /** Tells the live's status-socket followers of a change. */
    void changed(Live live) {
    }

    private void handle(HttpExchange exchange) throws Exception {
        // Every call names its app with the X-App-Token header.
        if (exchange.getRequestHeaders().getFirst("X-App-Token") == null) {
            CloudServer.error(exchange, 401, "app token required");
            return;
        }
        String path = exchange.getRequestURI().getPath();
        String id = path.replaceFirst("^/api/v1/member/lives/?", "");
        String method = exchange.getRequestMethod();
        if (id.isEmpty() && "POST".equals(method)) {
            String member = CloudServer.memberId(exchange);
            if (member == null) {
                CloudServer.error(exchange, 401, "member token required");
                return;
            }
            JSONObject body = new JSONObject(CloudServer.readBody(exchange));
            Live live = create(member, body.optString("title", null));
            live.synopsis = body.optString("synopsis", null);
            CloudServer.respond(exchange, 201, toJson(live).toString());
            return;
        }
        Live live = lives.get(id);
        if (live == null) {
            CloudServer.error(exchange, 404, "live not found");
            return;
        }
        if ("GET".equals(method)) {
            CloudServer.respond(exchange, 200, toJson(live).toString());
        } else if ("PUT".equals(method)) {
            if (!live.ownerId.equals(CloudServer.memberId(exchange))) {
                CloudServer.error(exchange, 403, "not the owner");
                return;
            }
            JSONObject body = new JSONObject(CloudServer.readBody(exchange));
            if (body.has("title")) {
                live.title = body.getString("title");
            }
            if (body.has("synopsis")) {
                live.synopsis = body.getString("synopsis");
            }
            if (body.has("status")) {
                setStatus(live, body.getString("status"));
            }
            CloudServer.respond(exchange, 200, toJson(live).toString());
        } else {
            CloudServer.error(exchange, 405, method);
        }
    }

    /** A live as both the CMS and streaming read it. */
    JSONObject toJson(Live live) throws Exception {
        return new JSONObject()
                .put("id", live.id)
                .put("title", live.title)
                .put("synopsis", live.synopsis)
                .put("status", live.status)
                .put("started_at", live.startedAt)
                .put("available", true)
                .put("listed", true)
                .put("owner", new JSONObject().put("id", live.ownerId))
                .put("stream_server_url", RTMP_SERVER_URL)
                .put("stream_key", live.streamKey)
                .put("rtmp_stream_url", RTMP_SERVER_URL + "/" + live.streamKey);
    }
}
