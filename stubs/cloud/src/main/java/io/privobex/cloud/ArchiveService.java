/*
 * Part of the stand-in for the vendor's cloud (see CloudServer): the archive file server that a
 * chatroom's arcMsgURL points at, as the messaging SDK's ArchivedMessagesEndpoint reads it. An
 * archive is made from a room's stored messages: a meta file naming the message files and the time
 * span each covers, and the files themselves, each a JSON array of messages in creation order.
 */
package io.privobex.cloud;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ArchiveService {

    private final CloudServer server;
    /** By chat id, then archive id: the meta, and each file by its id. */
    private final Map<String, Map<String, Map<String, String>>> archives = new ConcurrentHashMap<>();

    ArchiveService(CloudServer server) {
        this.server = server;
        server.route("/archives/", this::handle);
    }

    /**
     * Archives the room's messages that are not removed, text and raw: one file for each span of
     * spanMillis, from the first message on, that holds messages.
     */
    public void archive(ChatService.Room room, String archiveId, long spanMillis) throws Exception {
        List<ChatService.Msg> messages = server.chat.activeMessages(room);
        Map<String, String> files = new ConcurrentHashMap<>();
        JSONArray meta = new JSONArray();
        for (int i = 0; i < messages.size(); ) {
            long start = messages.get(0).date + (messages.get(i).date - messages.get(0).date) / spanMillis * spanMillis;
            JSONArray file = new JSONArray();
            for (; i < messages.size() && messages.get(i).date < start + spanMillis; i++) {
                file.put(new JSONObject(messages.get(i).toMap()));
            }
            String fileId = "f" + meta.length();
            files.put(fileId, file.toString());
            meta.put(new JSONObject().put("id", fileId).put("start", start)
                    .put("end", start + spanMillis - 1).put("len", file.length()));
        }
        files.put("meta", new JSONObject().put("archiveId", archiveId).put("chatroomName", room.name)
                .put("files", meta).toString());
        archives.computeIfAbsent(room.id, id -> new ConcurrentHashMap<>()).put(archiveId, files);
    }

    /** GET /archives/{chatId}/{archiveId}/{meta or file id} */
    private void handle(HttpExchange exchange) throws Exception {
        String[] parts = exchange.getRequestURI().getPath().split("/");
        Map<String, Map<String, String>> ofChat = parts.length == 5 ? archives.get(parts[2]) : null;
        Map<String, String> files = ofChat == null ? null : ofChat.get(parts[3]);
        String file = files == null ? null : files.get(parts[4]);
        if (file == null || !"GET".equals(exchange.getRequestMethod())) {
            CloudServer.respond(exchange, 404, new JSONObject().put("code", "EntityNotFoundError")
                    .put("message", "no archive file").toString());
        } else {
            CloudServer.respond(exchange, 200, file);
        }
    }
}
