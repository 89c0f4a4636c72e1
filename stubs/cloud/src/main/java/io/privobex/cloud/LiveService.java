/*
 * Part of the stand-in for the vendor's cloud (see CloudServer): lives, as the CMS
 * (CmsServiceEndPoint) and streaming (StreamEndPoint) read and change them.
 */
package io.privobex.cloud;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIONamespace;
import com.corundumstudio.socketio.listener.DataListener;
import com.corundumstudio.socketio.listener.DisconnectListener;
import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

import java.time.Instant;
import java.util.LinkedHashMap;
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

    /**
     * The namespace of the lives' status socket. A follower connects with the query live_id=<id>
     * and emits join; it then counts as a viewer (and a hit) of that live and gets its data and
     * stat events: at once, and after every change.
     */
    static final String STATUS_NAMESPACE = "/live";

    private final CloudServer server;
    private final Map<String, Live> lives = new ConcurrentHashMap<>();
    private final SocketIONamespace status;

    LiveService(CloudServer server) {
        this.server = server;
        server.route("/api/v1/member/lives", this::handle);
        status = server.getSocket().addNamespace(STATUS_NAMESPACE);
        status.addEventListener("join", Object.class, new DataListener<Object>() {
            @Override
            public void onData(SocketIOClient client, Object data, AckRequest ackRequest) {
                Live live = lives.get(String.valueOf(client.getHandshakeData().getSingleUrlParam("live_id")));
                if (live == null || client.has("live")) {
                    return;
                }
                client.set("live", live.id);
                client.joinRoom(live.id);
                synchronized (live) {
                    live.viewers++;
                    live.hits++;
                }
                changed(live);
            }
        });
        status.addDisconnectListener(new DisconnectListener() {
            @Override
            public void onDisconnect(SocketIOClient client) {
                Live live = client.has("live") ? lives.get(client.<String>get("live")) : null;
                if (live != null) {
                    synchronized (live) {
                        live.viewers--;
                    }
                    changed(live);
                }
            }
        });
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
        status.getRoomOperations(live.id).sendEvent("data", statusData(live));
        status.getRoomOperations(live.id).sendEvent("stat", statusStat(live));
    }

    /**
     * The data event: the live's status as a broadcast state (waiting is waiting_for_stream, live
     * is started, ended stays ended) and its start time in ms since the epoch.
     */
    static Map<String, Object> statusData(Live live) {
        String state;
        switch (live.status) {
            case "waiting":
                state = "waiting_for_stream";
                break;
            case "live":
                state = "started";
                break;
            case "ended":
                state = "ended";
                break;
            default:
                state = "unknown";
                break;
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("live_id", live.id);
        data.put("broadcast_state", state);
        String startedAt = live.startedAt;
        data.put("broadcast_start_time", startedAt == null ? null : Instant.parse(startedAt).toEpochMilli());
        return data;
    }

    /** The stat event: the live's viewers now (ccu) and its hits so far. */
    static Map<String, Object> statusStat(Live live) {
        Map<String, Object> stat = new LinkedHashMap<>();
        stat.put("live_id", live.id);
        stat.put("ccu", live.viewers);
        stat.put("hit_count", live.hits);
        return stat;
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
                .put("rtmp_stream_url", RTMP_SERVER_URL + "/" + live.streamKey)
                .put("statistic_summary", new JSONObject().put("hit_count", live.hits))
                .put("ccu_statistic_summary", new JSONObject().put("ccu", live.viewers))
                .put("sync_status_url_anatomy", new JSONObject()
                        .put("host", server.getSocketUrl() + STATUS_NAMESPACE)
                        .put("path", "/socket.io")
                        .put("query", "live_id=" + live.id));
    }
}
