/*
 * Declares the chat service's REST calls for Retrofit, together with the JSON shapes they send and
 * receive. getChatProfileByChannel finds a chatroom, and its ChatProfile.id is the chatId that the
 * other calls take. addUsersToChat registers a user and returns the token, label and socket
 * details used afterwards. Each later call passes the chat id and user token either as query
 * parameters or inside its request body. ChatProfile also converts the service's description into
 * the SDK's ChatroomInfo and Sticker types.
 */
package io.privobex.android.sdk.messaging.http;

import android.support.v4.util.SimpleArrayMap;

import io.privobex.android.sdk.messaging.ChatMode;
import io.privobex.android.sdk.messaging.ChatroomInfo;
import io.privobex.android.sdk.messaging.Role;
import io.privobex.android.sdk.messaging.Sticker;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Query;

/**
 * The chat service's REST API. Every call carries the API token in the {@value #API_TOKEN}
 * header; the user token and chat id that the user registration gives name the user and the
 * chat. Field names of the nested types are their JSON names.
 */
public interface MessagingEndpoint {

    /**
     * Header of the API token, in requests and, when the service issues a new one, in responses.
     */
    String API_TOKEN = "X-Api-Token";

    /**
     * Looks up a chatroom by channel name within one account.
     */
    @GET("api/v1/chats")
    Call<ChatProfile> getChatProfileByChannel(@Header(API_TOKEN) String apiToken,
                                              @Query("channelName") String channelName,
                                              @Query("accountId") String accountId);

    /**
     * Registers the user in the chat. The result carries the user token, the user's label and
     * where to open the socket.
     */
    @POST("api/v1/chats/users")
    Call<AddUsersResult> addUsersToChat(@Header(API_TOKEN) String apiToken, @Body AddUsersRequest request);

    /**
     * offset and limit select the page. oldestDate and latestDate are boxed so that a null drops
     * that bound, because Retrofit leaves out query parameters whose value is null. type filters
     * by message kind.
     */
    @GET("api/v1/chats/messages")
    Call<MessagesResponse> getMessagesByChat(@Header(API_TOKEN) String apiToken,
                                             @Query("userToken") String userToken,
                                             @Query("chatId") String chatId,
                                             @Query("offset") int offset,
                                             @Query("limit") int limit,
                                             @Query("oldestDate") Long oldestDate,
                                             @Query("latestDate") Long latestDate,
                                             @Query("order") String order,
                                             @Query("type") String type);

    /**
     * Pages through aggregated-data entries with the same offset, limit, date bounds and order as
     * getMessagesByChat, but with no type filter.
     */
    @GET("api/v1/chats/aggregated")
    Call<AggregatedDataResponse> getAggregatedDataByChat(@Header(API_TOKEN) String apiToken,
                                                         @Query("userToken") String userToken,
                                                         @Query("chatId") String chatId,
                                                         @Query("offset") int offset,
                                                         @Query("limit") int limit,
                                                         @Query("oldestDate") Long oldestDate,
                                                         @Query("latestDate") Long latestDate,
                                                         @Query("order") String order);

    /**
     * Returns the unparsed body; only success or failure of the call is read from it.
     */
    @POST("api/v1/chats/messages")
    Call<ResponseBody> addUserMessageToChat(@Header(API_TOKEN) String apiToken, @Body AddMessageRequest request);

    @POST("api/v1/chats/pin")
    Call<ResponseBody> pinMessage(@Header(API_TOKEN) String apiToken, @Body PinMessageRequest request);

    /**
     * Names no message, because a chat has a single pinned message (ChatProfile.pinnedMsg).
     */
    @DELETE("api/v1/chats/pin")
    Call<ResponseBody> unpinMessage(@Header(API_TOKEN) String apiToken, @Query("chatId") String chatId,
                                    @Query("userToken") String userToken);

    /**
     * Changes roles or names of several users in one request, one UserTarget per user.
     */
    @PUT("api/v1/chats/users")
    Call<ResponseBody> updateUser(@Header(API_TOKEN) String apiToken, @Body UpdateUsersRequest request);

    /**
     * Blocks the users whose labels are listed.
     */
    @POST("api/v1/chats/users/block")
    Call<ResponseBody> blockUsersInChat(@Header(API_TOKEN) String apiToken, @Body UserLabelsRequest request);

    /**
     * Lifts the block on the users whose labels are listed.
     */
    @POST("api/v1/chats/users/revive")
    Call<ResponseBody> reviveUsersInChat(@Header(API_TOKEN) String apiToken, @Body UserLabelsRequest request);

    /**
     * Deletes a single message by its id.
     */
    @DELETE("api/v1/chats/messages")
    Call<ResponseBody> removeMessageFromChat(@Header(API_TOKEN) String apiToken,
                                             @Query("userToken") String userToken,
                                             @Query("chatId") String chatId,
                                             @Query("messageId") String messageId);

    /**
     * Stores one key and value per call. The isPublic flag is carried in the body.
     */
    @PUT("api/v1/chats/meta")
    Call<ResponseBody> setMetadata(@Header(API_TOKEN) String apiToken, @Body SetMetadataRequest request);

    /**
     * A null key list asks for every entry.
     */
    @GET("api/v1/chats/meta")
    Call<MetadataResponse> getMetadata(@Header(API_TOKEN) String apiToken,
                                       @Query("userToken") String userToken,
                                       @Query("chatId") String chatId,
                                       @Query("keys") List<String> keys);

    /**
     * Retrofit sends each label in the List as its own labels query parameter.
     */
    @DELETE("api/v1/chats/users")
    Call<ResponseBody> removeUsersFromChat(@Header(API_TOKEN) String apiToken,
                                           @Query("userToken") String userToken,
                                           @Query("chatId") String chatId,
                                           @Query("labels") List<Integer> labels);

    /**
     * Unlike the other calls, chatId and userToken come before the API token. All three are
     * Strings, so swapping them still compiles; callers must keep this order.
     */
    @GET("api/v1/chats/users")
    Call<UsersResponse> getUsersByChat(@Query("chatId") String chatId,
                                       @Query("userToken") String userToken,
                                       @Header(API_TOKEN) String apiToken,
                                       @Query("statuses") List<String> statuses,
                                       @Query("roles") List<Role> roles,
                                       @Query("limit") int limit,
                                       @Query("offset") int offset);

    /**
     * A chatroom as the service describes it.
     */
    class ChatProfile {
        /**
         * The chatId used by every later call.
         */
        public String id;
        public String name;
        public int inputInterval;
        /**
         * Text such as "ALL", "LOGIN" or "ANCHOR", which toChatroomInfo turns into a ChatMode.
         */
        public String chatWriteMode;
        public int guestCount;
        public int memberCount;
        public ChatMessage pinnedMsg;
        /**
         * Running totals of aggregated data, entries {key, n}.
         */
        public List<Map<String, Object>> aggregated = new ArrayList<>();
        /**
         * Base URL of the chatroom's archives.
         */
        public String arcMsgURL;
        /**
         * Starts empty rather than null, so a profile with no sticker sets yields no sticker
         * entries.
         */
        public List<StickerSet> stickers = new ArrayList<>();

        public static class StickerSet {
            public String mainImage;
            public Map<String, String> stickers;
        }

        /**
         * Every sticker key of every set, to its image URL.
         */
        public SimpleArrayMap<String, String> getStickerMap() {
            // Flattens all sets into one lookup. A key that appears in two sets keeps the later
            // set's URL, because put overwrites: set 1 {smile: u1} and set 2 {smile: u2} give
            // smile -> u2.
            SimpleArrayMap<String, String> map = new SimpleArrayMap<>();
            for (StickerSet set : stickers) {
                for (Map.Entry<String, String> entry : set.stickers.entrySet()) {
                    map.put(entry.getKey(), entry.getValue());
                }
            }
            return map;
        }

        public List<Sticker> getStickerSuite() {
            List<Sticker> suite = new ArrayList<>();
            for (StickerSet set : stickers) {
                // Each Sticker shares its set's map, so a change through either object shows in
                // the other.
                suite.add(new Sticker(set.mainImage, set.stickers));
            }
            return suite;
        }

        public ChatroomInfo toChatroomInfo() {
            // Passes the values in the order the ChatroomInfo constructor expects: mode, name,
            // guest count, member count, input interval, then sticker sets.
            return new ChatroomInfo(ChatMode.fromString(chatWriteMode), name, guestCount, memberCount,
                    inputInterval, getStickerSuite());
        }
    }

    /**
     * Body of addUsersToChat.
     */
    class AddUsersRequest {
        public String chatId;
        public String userToken;
        public String name;

        public AddUsersRequest(String chatId, String userToken, String name) {
            this.chatId = chatId;
            this.userToken = userToken;
            this.name = name;
        }
    }

    /**
     * A registered user: its token and label, its model, and where its socket connects.
     */
    class AddUsersResult {
        /**
         * One entry per registered user, pairing its token with its label.
         */
        public UserMeta[] userMetas;
        public ChatUser userModel;
        public SocketInfo socket;

        public static class UserMeta {
            public String userToken;
            /**
             * Boxed, so a label missing from the JSON stays null instead of becoming 0.
             */
            public Integer label;
        }
    }

    /**
     * The three parts the socket connection is built from.
     */
    class SocketInfo {
        public String host;
        public String path;
        public String query;
    }

    class ChatUser {
        /**
         * The member id; empty for a guest.
         */
        public String userId;
        public String name;
        public String avatar;
        /**
         * Role as text. ChatRulesTest expects a role the SDK does not know, such as "VIP", to
         * become Role.UNKNOWN.
         */
        public String role;
        /**
         * Boxed like UserMeta.label. The block, revive and remove calls name users by this number.
         */
        public Integer label;
        public String status;
    }

    /**
     * A message as the service sends it, both live and from archives.
     */
    class ChatMessage {
        public String id;
        /**
         * Set for text messages.
         */
        public String text;
        /**
         * Set for raw data: a JSON object or array.
         */
        public Object value;
        public String status;
        /**
         * UTC, as yyyy-MM-dd'T'HH:mm:ss.SSS.
         */
        public String createdDate;
        /**
         * The user who sent the message.
         */
        public ChatUser creator;
    }

    class MessagesResponse {
        public ChatMessage[] messages;
    }

    /**
     * The array field is named messages, the JSON name the service uses even for aggregated
     * entries.
     */
    class AggregatedDataResponse {
        public AggregatedEntry[] messages;

        public static class AggregatedEntry {
            public String createdDate;
            /**
             * The entry's running totals, in the same {key, n} form as ChatProfile.aggregated.
             */
            public List<Map<String, Object>> aggregated = new ArrayList<>();
        }
    }

    class UsersResponse {
        public ChatUser[] users;
    }

    class MetadataResponse {
        public MetaEntry[] meta;

        /**
         * One stored key with its value and its public flag.
         */
        public static class MetaEntry {
            public String key;
            public Object value;
            public boolean isPublic;

            /**
             * Returns the isPublic field unchanged.
             */
            public boolean isPublicMeta() {
                return isPublic;
            }
        }
    }

    /**
     * The JSON {code, message} of a failed response, which ApiErrorMapper reads as shown in
     * ChatRulesTest.
     */
    class ErrorResponse {
        public String code;
        public String message;

        public ErrorResponse() {
        }
    }

    /**
     * A user to change: by label, or by member id within an account; with a new role or name.
     */
    class UserTarget {
        public Integer label;
        public String accountId;
        public String memberId;
        public Role role;
        public String name;

        /**
         * Sets a user's role by label. accountId, memberId and name stay null.
         */
        public UserTarget(Integer label, Role role) {
            this.label = label;
            this.role = role;
        }

        /**
         * Sets a member's role by member id within an account. label and name stay null.
         */
        public UserTarget(String accountId, String memberId, Role role) {
            this.accountId = accountId;
            this.memberId = memberId;
            this.role = role;
        }

        /**
         * Renames the user with this label. role, accountId and memberId stay null.
         */
        public UserTarget(Integer label, String name) {
            this.label = label;
            this.name = name;
        }
    }

    class AddMessageRequest {
        public String chatId;
        public String userToken;
        /**
         * "text", "aggregate" or "raw".
         */
        public String type;
        public Object content;

        public AddMessageRequest(String chatId, String userToken, String type, Object content) {
            this.chatId = chatId;
            this.userToken = userToken;
            this.type = type;
            this.content = content;
        }
    }

    class PinMessageRequest {
        public String chatId;
        public String userToken;
        public String messageId;

        public PinMessageRequest(String chatId, String userToken, String messageId) {
            this.chatId = chatId;
            this.userToken = userToken;
            this.messageId = messageId;
        }
    }

    /**
     * Body of updateUser. The users list can name several users, each in one of the three
     * UserTarget forms.
     */
    class UpdateUsersRequest {
        public String chatId;
        public String userToken;
        public List<UserTarget> users;

        public UpdateUsersRequest(String chatId, String userToken, List<UserTarget> users) {
            this.chatId = chatId;
            this.userToken = userToken;
            this.users = users;
        }
    }

    /**
     * Shared body of blockUsersInChat and reviveUsersInChat.
     */
    class UserLabelsRequest {
        public String chatId;
        public String userToken;
        public List<Integer> labels;

        public UserLabelsRequest(String chatId, String userToken, List<Integer> labels) {
            this.chatId = chatId;
            this.userToken = userToken;
            this.labels = labels;
        }
    }

    class SetMetadataRequest {
        public String chatId;
        public String userToken;
        public String key;
        public Object value;
        /**
         * ChatRulesTest shows the service refusing a 1100-character value when public but
         * accepting it when not.
         */
        public boolean isPublic;

        public SetMetadataRequest(String chatId, String userToken, String key, Object value, boolean isPublic) {
            this.chatId = chatId;
            this.userToken = userToken;
            this.key = key;
            this.value = value;
            this.isPublic = isPublic;
        }
    }
}
