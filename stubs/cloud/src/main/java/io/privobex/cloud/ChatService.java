/*
 * Part of the stand-in for the vendor's cloud (see CloudServer): the chat service, as the
 * messaging SDK's MessagingEndpoint and chat socket (namespace /chat) call it. Rooms, users and
 * their roles, messages, aggregated data, the pin and metadata live in memory; every change is
 * sent to the room's subscribers as the socket event the SDK listens for. Calls the SDK's own
 * rules refuse are refused here too, with the error body its ApiErrorMapper reads.
 */
package io.privobex.cloud;

import com.corundumstudio.socketio.SocketIONamespace;
import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

public class ChatService {

    static final List<String> MANAGERS = Arrays.asList("GLOBAL_MANAGER", "LOCAL_MANAGER", "MASTER", "MODERATOR");
    static final List<String> ROLE_SETTERS = Arrays.asList("GLOBAL_MANAGER", "LOCAL_MANAGER", "MASTER");

    /** A chatroom, found by its channel name within an account. */
    public static class Room {
        public final String id = UUID.randomUUID().toString();
        public final String name;
        public final String accountId;
        /** Sticker sets: each {mainImage: url, stickers: {key: url}}. */
        public final List<Map<String, Object>> stickers = new ArrayList<>();
        String chatWriteMode = "ALL";
        int inputInterval;
        final Map<String, String> memberRoles = new HashMap<>();
        final List<User> users = new ArrayList<>();
        final List<Msg> messages = new ArrayList<>();
        final List<Msg> aggregated = new ArrayList<>();
        final Map<String, Integer> totals = new LinkedHashMap<>();
        final Map<String, Map<String, Object>> meta = new LinkedHashMap<>();
        Msg pinned;
        int nextLabel = 1;
        long lastDate;

        Room(String name, String accountId) {
            this.name = name;
            this.accountId = accountId;
        }
    }

    static class User {
        final String token = UUID.randomUUID().toString();
        int label;
        String memberId;
        String name;
        String role;
        String status = "PREACTIVE";
        long lastText;

        boolean isGuest() {
            return memberId == null;
        }

        Map<String, Object> toMap() {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("userId", isGuest() ? "" : memberId);
            map.put("name", name);
            map.put("role", role);
            map.put("label", label);
            map.put("status", status);
            return map;
        }
    }

    /** A message: text, raw (value) or aggregate (counts, one per second). */
    static class Msg {
        final String id = UUID.randomUUID().toString();
        String type;
        String text;
        Object value;
        Map<String, Integer> counts;
        String status = "ACTIVE";
        long date;
        Map<String, Object> creator;

        Map<String, Object> toMap() {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("id", id);
            map.put("type", type);
            if (text != null) {
                map.put("text", text);
            }
            if (value != null) {
                map.put("value", value);
            }
            map.put("status", status);
            map.put("createdDate", formatDate(date));
            map.put("creator", creator);
            return map;
        }
    }

    private final CloudServer server;
    private final SocketIONamespace socket;
    private final List<Room> rooms = new ArrayList<>();
    private final Set<String> apiTokens = new HashSet<>();

    ChatService(CloudServer server) {
        this.server = server;
        server.route("/api/v1/chats", this::handle);
        socket = server.getSocket().addNamespace("/chat");
        socket.addMultiTypeEventListener("subscribe", (client, args, ack) -> {
            synchronized (ChatService.this) {
                Room room = roomById(args.get(1));
                User user = room == null ? null : userByToken(room, args.get(0));
                if (user == null || "DELETED".equals(user.status)) {
                    client.sendEvent("error", "unknown user");
                    return;
                }
                user.status = "ACTIVE";
                client.joinRoom(room.id);
                client.sendEvent("subscribed");
                emit(room, "user_add", Collections.singletonList(user.toMap()));
                emitCount(room);
            }
        }, String.class, String.class);
    }

    // The stand-in's own methods, for tests.

    /** Creates a room with a channel name in an account. */
    public synchronized Room createRoom(String name, String accountId) {
        Room room = new Room(name, accountId);
        rooms.add(room);
        return room;
    }

    /** Gives a member a role in a room, and tells the room when that member is in it. */
    public synchronized void setRole(Room room, String memberId, String role) {
        room.memberRoles.put(memberId, role);
        List<Object> changed = new ArrayList<>();
        for (User user : room.users) {
            if (memberId.equals(user.memberId)) {
                user.role = role;
                changed.add(user.toMap());
            }
        }
        if (!changed.isEmpty()) {
            emit(room, "user_update", changed);
        }
    }

    /** ALL, LOGIN (members only) or ANCHOR (managers only). */
    public synchronized void setChatMode(Room room, String mode) {
        room.chatWriteMode = mode;
        emit(room, "chat_write_mode", map("chatWriteMode", mode));
    }

    /** Seconds a user must wait between two text messages. */
    public synchronized void setInputInterval(Room room, int seconds) {
        room.inputInterval = seconds;
        emit(room, "message_input_interval", map("chatId", room.id, "inputInterval", seconds));
    }

    /** Removes every message of the room. */
    public synchronized void flush(Room room) {
        for (Msg msg : room.messages) {
            msg.status = "DELETED";
        }
        emit(room, "message_flush");
    }

    /** The room's messages that are not removed, text and raw, in creation order. */
    synchronized List<Msg> activeMessages(Room room) {
        List<Msg> list = new ArrayList<>();
        for (Msg msg : room.messages) {
            if ("ACTIVE".equals(msg.status)) {
                list.add(msg);
            }
        }
        return list;
    }

    synchronized Room roomById(String id) {
        for (Room room : rooms) {
            if (room.id.equals(id)) {
                return room;
            }
        }
        return null;
    }

    // REST

    private synchronized void handle(HttpExchange exchange) throws Exception {
        String token = exchange.getRequestHeaders().getFirst("X-Api-Token");
        if (token == null || !apiTokens.contains(token)) {
            token = UUID.randomUUID().toString();
            apiTokens.add(token);
            exchange.getResponseHeaders().set("X-Api-Token", token);
        }
        String path = exchange.getRequestURI().getPath().replaceFirst("^/api/v1/chats/?", "");
        String method = exchange.getRequestMethod();
        Map<String, List<String>> query = queryAll(exchange);
        if (path.isEmpty() && "GET".equals(method)) {
            Room room = null;
            for (Room r : rooms) {
                if (r.name.equals(first(query, "channelName")) && r.accountId.equals(first(query, "accountId"))) {
                    room = r;
                }
            }
            if (room == null) {
                fail(exchange, 404, "EntityNotFoundError", "no chatroom " + first(query, "channelName"));
            } else {
                CloudServer.respond(exchange, 200, new JSONObject(profile(room)).toString());
            }
            return;
        }
        if (path.equals("users") && "POST".equals(method)) {
            addUser(exchange, new JSONObject(CloudServer.readBody(exchange)));
            return;
        }
        boolean hasBody = "POST".equals(method) || "PUT".equals(method);
        JSONObject body = hasBody ? new JSONObject(CloudServer.readBody(exchange)) : new JSONObject();
        String chatId = hasBody ? body.optString("chatId", null) : first(query, "chatId");
        String userToken = hasBody ? body.optString("userToken", null) : first(query, "userToken");
        Room room = roomById(chatId);
        if (room == null) {
            fail(exchange, 404, "EntityNotFoundError", "no chat " + chatId);
            return;
        }
        User user = userByToken(room, userToken);
        if (user == null || "DELETED".equals(user.status)) {
            fail(exchange, 401, "UnauthorizedError", "unknown user token");
            return;
        }
        String key = method + " " + path;
        switch (key) {
            case "GET messages":
                messages(exchange, room, query);
                break;
            case "GET aggregated":
                aggregated(exchange, room, query);
                break;
            case "POST messages":
                addMessage(exchange, room, user, body);
                break;
            case "DELETE messages":
                removeMessage(exchange, room, user, first(query, "messageId"));
                break;
            case "POST pin":
            case "DELETE pin":
                pin(exchange, room, user, "POST".equals(method) ? body.optString("messageId") : null);
                break;
            case "GET users":
                users(exchange, room, query);
                break;
            case "PUT users":
                updateUsers(exchange, room, user, body.getJSONArray("users"));
                break;
            case "POST users/block":
            case "POST users/revive":
                blockOrRevive(exchange, room, user, body.getJSONArray("labels"), path.endsWith("block"));
                break;
            case "DELETE users":
                removeUsers(exchange, room, user, query.get("labels"));
                break;
            case "PUT meta":
                setMeta(exchange, room, user, body);
                break;
            case "GET meta":
                getMeta(exchange, room, query.get("keys"));
                break;
            default:
                fail(exchange, 405, "InvalidRequestError", key);
        }
    }

    private Map<String, Object> profile(Room room) {
        int guests = 0;
        int members = 0;
        for (User user : room.users) {
            if ("ACTIVE".equals(user.status)) {
                if (user.isGuest()) {
                    guests++;
                } else {
                    members++;
                }
            }
        }
        List<Object> totals = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : room.totals.entrySet()) {
            totals.add(map("key", entry.getKey(), "n", entry.getValue()));
        }
        return map("id", room.id, "name", room.name, "inputInterval", room.inputInterval,
                "chatWriteMode", room.chatWriteMode, "guestCount", guests, "memberCount", members,
                "pinnedMsg", room.pinned == null ? null : room.pinned.toMap(), "aggregated", totals,
                "arcMsgURL", "http://" + server.getHost() + "/archives/" + room.id, "stickers", room.stickers);
    }

    /** Registers a guest, or the member of the bearer token, as a user not yet subscribed. */
    private void addUser(HttpExchange exchange, JSONObject body) throws Exception {
        Room room = roomById(body.optString("chatId", null));
        if (room == null) {
            fail(exchange, 404, "EntityNotFoundError", "no chat");
            return;
        }
        String memberId = CloudServer.memberId(exchange);
        if (memberId == null && exchange.getRequestHeaders().getFirst("Authorization") != null) {
            fail(exchange, 401, "UnauthorizedError", "bad member token");
            return;
        }
        User user = userByToken(room, body.optString("userToken", null));
        if (user == null) {
            user = new User();
            user.label = room.nextLabel++;
            user.memberId = memberId;
            user.name = body.optString("name", memberId == null ? "Guest" : memberId);
            user.role = memberId == null ? "NORMAL" : room.memberRoles.getOrDefault(memberId, "NORMAL");
            room.users.add(user);
        }
        Map<String, Object> result = map(
                "userMetas", Collections.singletonList(map("userToken", user.token, "label", user.label)),
                "userModel", user.toMap(),
                "socket", map("host", server.getSocketUrl() + "/chat", "path", "/socket.io", "query", "chatId=" + room.id));
        CloudServer.respond(exchange, 200, new JSONObject(result).toString());
    }

    private void addMessage(HttpExchange exchange, Room room, User user, JSONObject body) throws Exception {
        String type = body.optString("type");
        Object content = plain(body.opt("content"));
        if ("aggregate".equals(type)) {
            if (!(content instanceof String) || ((String) content).isEmpty() || ((String) content).length() > 100) {
                fail(exchange, 400, "InvalidRequestError", "aggregate data must be 1 to 100 characters");
                return;
            }
            long date = nextDate(room);
            Msg bucket = room.aggregated.isEmpty() ? null : room.aggregated.get(room.aggregated.size() - 1);
            if (bucket == null || bucket.date / 1000 != date / 1000) {
                bucket = new Msg();
                bucket.type = type;
                bucket.date = date;
                bucket.counts = new LinkedHashMap<>();
                room.aggregated.add(bucket);
            }
            bucket.counts.merge((String) content, 1, Integer::sum);
            room.totals.merge((String) content, 1, Integer::sum);
            emit(room, "agg_data", map("aggregated", Collections.singletonList(map("key", content, "n", 1))));
            CloudServer.respond(exchange, 200, "{}");
            return;
        }
        if ("BLOCKED".equals(user.role)) {
            fail(exchange, 403, "PermissionViolationError", "blocked");
            return;
        }
        Msg msg = new Msg();
        msg.type = type;
        if ("text".equals(type)) {
            if (!(content instanceof String) || ((String) content).isEmpty() || ((String) content).length() > 300) {
                fail(exchange, 400, "InvalidRequestError", "text must be 1 to 300 characters");
                return;
            }
            String mode = room.chatWriteMode;
            if ("LOGIN".equals(mode) && user.isGuest() || "ANCHOR".equals(mode) && !MANAGERS.contains(user.role)) {
                fail(exchange, 403, "PermissionViolationError", "chat mode " + mode);
                return;
            }
            long now = System.currentTimeMillis();
            if (room.inputInterval > 0 && now - user.lastText < room.inputInterval * 1000L) {
                fail(exchange, 429, "TooManyRequestsError", "input interval");
                return;
            }
            user.lastText = now;
            msg.text = (String) content;
        } else if ("raw".equals(type)) {
            if (!(content instanceof Map || content instanceof List) || json(content).length() > 2048) {
                fail(exchange, 400, "InvalidRequestError", "raw data must be a JSON object or array of at most 2048 characters");
                return;
            }
            msg.value = content;
        } else {
            fail(exchange, 400, "InvalidRequestError", "type " + type);
            return;
        }
        msg.date = nextDate(room);
        msg.creator = user.toMap();
        room.messages.add(msg);
        emit(room, "text".equals(type) ? "message" : "raw_data", msg.toMap());
        CloudServer.respond(exchange, 200, new JSONObject(msg.toMap()).toString());
    }

    /** Active messages of one type (or aggregate buckets), in time bounds, ordered, paged. */
    private List<Msg> page(List<Msg> all, String type, Map<String, List<String>> query) {
        String oldest = first(query, "oldestDate");
        String latest = first(query, "latestDate");
        List<Msg> list = new ArrayList<>();
        for (Msg msg : all) {
            if ("ACTIVE".equals(msg.status) && msg.type.equals(type)
                    && (oldest == null || msg.date >= Long.parseLong(oldest))
                    && (latest == null || msg.date <= Long.parseLong(latest))) {
                list.add(msg);
            }
        }
        if (!"asc".equals(first(query, "order"))) {
            Collections.reverse(list);
        }
        int offset = Integer.parseInt(first(query, "offset"));
        int limit = Integer.parseInt(first(query, "limit"));
        return list.subList(Math.min(offset, list.size()), Math.min(offset + limit, list.size()));
    }

    private void messages(HttpExchange exchange, Room room, Map<String, List<String>> query) throws Exception {
        List<Object> out = new ArrayList<>();
        for (Msg msg : page(room.messages, first(query, "type"), query)) {
            out.add(msg.toMap());
        }
        CloudServer.respond(exchange, 200, new JSONObject(map("messages", out)).toString());
    }

    private void aggregated(HttpExchange exchange, Room room, Map<String, List<String>> query) throws Exception {
        List<Object> out = new ArrayList<>();
        for (Msg bucket : page(room.aggregated, "aggregate", query)) {
            List<Object> counts = new ArrayList<>();
            for (Map.Entry<String, Integer> entry : bucket.counts.entrySet()) {
                counts.add(map("key", entry.getKey(), "n", entry.getValue()));
            }
            out.add(map("createdDate", formatDate(bucket.date), "aggregated", counts));
        }
        CloudServer.respond(exchange, 200, new JSONObject(map("messages", out)).toString());
    }

    private void removeMessage(HttpExchange exchange, Room room, User user, String id) throws Exception {
        Msg msg = activeMessage(room, id);
        if (!MANAGERS.contains(user.role)) {
            fail(exchange, 403, "PermissionViolationError", "managers only");
        } else if (msg == null) {
            fail(exchange, 404, "EntityNotFoundError", "no message " + id);
        } else {
            msg.status = "DELETED";
            emit(room, "message_remove", id);
            CloudServer.respond(exchange, 200, "{}");
        }
    }

    /** Pins the message of the id, or unpins with a null id. */
    private void pin(HttpExchange exchange, Room room, User user, String id) throws Exception {
        Msg msg = id == null ? null : activeMessage(room, id);
        if (!MANAGERS.contains(user.role)) {
            fail(exchange, 403, "PermissionViolationError", "managers only");
        } else if (id != null && msg == null) {
            fail(exchange, 404, "EntityNotFoundError", "no message " + id);
        } else {
            room.pinned = msg;
            emit(room, "pinned_message", map("pinnedMsg", msg == null ? new HashMap<>() : msg.toMap()));
            CloudServer.respond(exchange, 200, "{}");
        }
    }

    private void users(HttpExchange exchange, Room room, Map<String, List<String>> query) throws Exception {
        List<String> statuses = query.get("statuses");
        List<String> roles = query.get("roles");
        List<Object> out = new ArrayList<>();
        for (User user : room.users) {
            if ((statuses == null || statuses.contains(user.status)) && (roles == null || roles.contains(user.role))) {
                out.add(user.toMap());
            }
        }
        int offset = Integer.parseInt(first(query, "offset"));
        int limit = Integer.parseInt(first(query, "limit"));
        out = out.subList(Math.min(offset, out.size()), Math.min(offset + limit, out.size()));
        CloudServer.respond(exchange, 200, new JSONObject(map("users", out)).toString());
    }

    /** Role changes (by label or member id) by role setters; a guest's own nickname. */
    private void updateUsers(HttpExchange exchange, Room room, User user, JSONArray targets) throws Exception {
        List<Object> changed = new ArrayList<>();
        for (int i = 0; i < targets.length(); i++) {
            JSONObject target = targets.getJSONObject(i);
            String role = target.optString("role", null);
            String name = target.optString("name", null);
            if (role != null && !ROLE_SETTERS.contains(user.role)
                    || name != null && (!user.isGuest() || target.optInt("label") != user.label)) {
                fail(exchange, 403, "PermissionViolationError", "not allowed");
                return;
            }
            if (target.has("memberId")) {
                room.memberRoles.put(target.getString("memberId"), role);
                for (User member : room.users) {
                    if (target.getString("memberId").equals(member.memberId)) {
                        member.role = role;
                        changed.add(member.toMap());
                    }
                }
                continue;
            }
            User found = userByLabel(room, target.optInt("label", -1));
            if (found == null) {
                fail(exchange, 404, "EntityNotFoundError", "no user");
                return;
            }
            if (role != null) {
                found.role = role;
                if (!found.isGuest()) {
                    room.memberRoles.put(found.memberId, role);
                }
            }
            if (name != null) {
                found.name = name;
            }
            changed.add(found.toMap());
        }
        if (!changed.isEmpty()) {
            emit(room, "user_update", changed);
        }
        CloudServer.respond(exchange, 200, "{}");
    }

    private void blockOrRevive(HttpExchange exchange, Room room, User user, JSONArray labels, boolean block)
            throws Exception {
        if (!MANAGERS.contains(user.role)) {
            fail(exchange, 403, "PermissionViolationError", "managers only");
            return;
        }
        List<User> targets = new ArrayList<>();
        for (int i = 0; i < labels.length(); i++) {
            User target = userByLabel(room, labels.getInt(i));
            if (target == null) {
                fail(exchange, 404, "EntityNotFoundError", "no user " + labels.get(i));
                return;
            }
            targets.add(target);
        }
        List<Object> changed = new ArrayList<>();
        for (User target : targets) {
            target.role = block ? "BLOCKED" : "NORMAL";
            if (!target.isGuest()) {
                room.memberRoles.put(target.memberId, target.role);
            }
            changed.add(target.toMap());
        }
        emit(room, "user_update", changed);
        CloudServer.respond(exchange, 200, "{}");
    }

    /** A user leaves; managers may remove others. */
    private void removeUsers(HttpExchange exchange, Room room, User user, List<String> labels) throws Exception {
        List<Object> removed = new ArrayList<>();
        for (String label : labels == null ? Collections.<String>emptyList() : labels) {
            User target = userByLabel(room, Integer.parseInt(label));
            if (target == null || target != user && !MANAGERS.contains(user.role)) {
                continue;
            }
            target.status = "DELETED";
            removed.add(map("label", target.label, "status", target.status));
        }
        if (!removed.isEmpty()) {
            emit(room, "user_remove", removed);
            emitCount(room);
        }
        CloudServer.respond(exchange, 200, "{}");
    }

    private void setMeta(HttpExchange exchange, Room room, User user, JSONObject body) throws Exception {
        String key = body.optString("key");
        boolean isPublic = body.optBoolean("isPublic");
        Object value = plain(body.opt("value"));
        if (!MANAGERS.contains(user.role)) {
            fail(exchange, 403, "PermissionViolationError", "managers only");
        } else if (!key.matches("^[A-Za-z0-9][A-Za-z0-9_\\-@#]{0,29}$")) {
            fail(exchange, 400, "InvalidRequestError", "bad key");
        } else if (value != null && json(value).length() > (isPublic ? 1024 : 4096)) {
            fail(exchange, 400, "InvalidRequestError", "value too large");
        } else {
            Map<String, Object> entry = map("key", key, "value", value, "isPublic", isPublic);
            if (value == null) {
                room.meta.remove(key);
            } else {
                room.meta.put(key, entry);
            }
            if (isPublic) {
                emit(room, "meta", Collections.singletonList(entry));
            }
            CloudServer.respond(exchange, 200, "{}");
        }
    }

    private void getMeta(HttpExchange exchange, Room room, List<String> keys) throws Exception {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> entry : room.meta.values()) {
            if (keys == null || keys.contains(entry.get("key"))) {
                out.add(entry);
            }
        }
        CloudServer.respond(exchange, 200, new JSONObject(map("meta", out)).toString());
    }

    // Helpers

    private void emit(Room room, String event, Object... args) {
        socket.getRoomOperations(room.id).sendEvent(event, args);
    }

    private void emitCount(Room room) {
        Map<String, Object> profile = profile(room);
        emit(room, "user_count", map("guestCount", profile.get("guestCount"), "memberCount", profile.get("memberCount")));
    }

    private static void fail(HttpExchange exchange, int status, String code, String message) throws Exception {
        CloudServer.respond(exchange, status, new JSONObject().put("code", code).put("message", message).toString());
    }

    private static User userByToken(Room room, String token) {
        for (User user : room.users) {
            if (user.token.equals(token)) {
                return user;
            }
        }
        return null;
    }

    private static User userByLabel(Room room, int label) {
        for (User user : room.users) {
            if (user.label == label) {
                return user;
            }
        }
        return null;
    }

    private static Msg activeMessage(Room room, String id) {
        for (Msg msg : room.messages) {
            if (msg.id.equals(id) && "ACTIVE".equals(msg.status)) {
                return msg;
            }
        }
        return null;
    }

    /** Creation times are unique and rising within a room. */
    private static long nextDate(Room room) {
        room.lastDate = Math.max(System.currentTimeMillis(), room.lastDate + 1);
        return room.lastDate;
    }

    static String formatDate(long date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(date));
    }

    /** Keys and values in turn. */
    static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    /** org.json values as plain maps and lists, which the socket's JSON writer takes. */
    static Object plain(Object value) throws Exception {
        if (value instanceof JSONObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = ((JSONObject) value).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, plain(((JSONObject) value).get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                list.add(plain(((JSONArray) value).get(i)));
            }
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }

    static String json(Object value) {
        return value instanceof String ? JSONObject.quote((String) value) : String.valueOf(JSONObject.wrap(value));
    }

    private static String first(Map<String, List<String>> query, String key) {
        List<String> values = query.get(key);
        return values == null ? null : values.get(0);
    }

    private static Map<String, List<String>> queryAll(HttpExchange exchange) {
        Map<String, List<String>> params = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                String value = URLDecoder.decode(eq < 0 ? "" : pair.substring(eq + 1), StandardCharsets.UTF_8);
                params.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
            }
        }
        return params;
    }
}
