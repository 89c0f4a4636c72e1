package io.privobex.android.sdk.messaging;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.SimpleArrayMap;
import android.text.TextUtils;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.squareup.moshi.JsonReader;

import io.privobex.android.sdk.authentication.credential.Credential;
import io.privobex.android.sdk.authentication.identity.Identity;
import io.privobex.android.sdk.messaging.http.MessagingEndpoint;
import io.privobex.android.sdk.messaging.interfaces.EventListener;
import io.privobex.android.sdk.messaging.message.MessageRequest;
import io.privobex.android.sdk.messaging.user.UserType;

import java.io.IOException;
import java.util.List;

import okio.Buffer;

/**
 * This is the main entry point for the chatroom feature.
 * It manages the chatroom connection, provide extra function such as fetch chat histories, or update chatroom settings and manage users.
 *
 */
public class ChatroomManager {

    /**
     * Every public call delegates to this session. It is created once in the constructor and never
     * replaced.
     */
    private ChatroomSession core;

    /**
     * Create new ChatroomManager with default configuration. Use this method instead of directly instantiating ChatroomManager.<br>
     * Before calling this method, you should initialize Credential module.<br>
     * Otherwise, the Task returned from this method will be failed.
     *
     * @return Task with ChatroomManager as a result
     * @see Credential#validate()
     * @see ChatroomConfig
     */
    @NonNull
    public static Task<ChatroomManager> initialize() {
        // A builder with no setters keeps the default REST and CMS hosts and a null socket host.
        return initialize(new ChatroomConfig.Builder().build());
    }

    /**
     * Create new ChatroomManager with given configuration.
     * <p>
     * Use this method instead of directly instantiating ChatroomManager.
     * If Credential validation fails, the Task returned from this method will be failed.
     *
     * @param config configuration for Messaging module
     * @return Task with ChatroomManager as a result
     */
    @NonNull
    public static Task<ChatroomManager> initialize(@NonNull ChatroomConfig config) {

        // check credential authorized
        return Credential.validate().continueWith(new ManagerInitializer(config));
    }

    /**
     * Creates the ChatroomManager once the credential validation has succeeded.
     */
    private static class ManagerInitializer implements Continuation<Void, ChatroomManager> {
        private final ChatroomConfig config;

        private ManagerInitializer(ChatroomConfig config) {
            this.config = config;
        }

        /**
         * Runs after Credential.validate() finishes. If validation failed, its exception is
         * rethrown, so the returned Task fails with that same cause. A cancelled validation
         * carries no exception, so this returns null and the Task succeeds with a null manager.
         */
        public ChatroomManager createManager(@NonNull Task<Void> validation) throws Exception {
            if (validation.isSuccessful()) {
                return new ChatroomManager(config);

            } else if (validation.getException() != null) {
                throw validation.getException();
            }
            return null;
        }

        @Override
        public ChatroomManager then(@NonNull Task<Void> task) throws Exception {
            return createManager(task);
        }
    }

    private ChatroomManager(ChatroomConfig config) {
        // Credential.getContext() is read only after validation has succeeded, which is why
        // instances come only from initialize().
        core = new ChatroomSession(Credential.getContext(), config);
    }

    /**
     * Connect to assigned chatroom
     *
     * @param chatroomName human readable id of chatroom
     * @param identity assigned user identity
     * @return task indicate whether connect successfully or not
     */
    public Task<Void> connect(@NonNull String chatroomName, @NonNull Identity identity) {
        return core.connect(chatroomName, identity);
    }

    /**
     * Reset identity for assigned user with given identity
     *
     * @param identity new identity
     * @return new identity generate successfully or not
     */
    public boolean resetIdentity(Identity identity) {
        return core.updateIdentity(identity);
    }

    /**
     * Get N level of messages
     *
     * @return a list of message object
     */
    public Task<Message[]> getMessages(MessageRequest request) {
        // "text" and "raw" select which kind of message the session fetches. getRawData uses the
        // same call with "raw", and these names match the types passed to sendMessage.
        return core.getMessages(request, "text");
    }

    /**
     * Get N level of aggregated data
     *
     * @return a list of aggregated data object
     */
    public Task<AggregatedData[]> getAggregatedData(MessageRequest request) {
        return core.getAggregatedData(request);
    }

    /**
     * Get N level of raw data
     *
     * @return a list of raw data object
     */
    public Task<Message[]> getRawData(MessageRequest request) {
        return core.getMessages(request, "raw");
    }

    /**
     * Get users in current chat room by specific UserType
     *
     * @param type Specify a UserType to be query
     * @return A list of matched user in current chatroom
     * @see UserType
     */
    public Task<User[]> getUsers(UserType type) {
        return core.getUsers(type);
    }

    /**
     * Get chatroom information of currently connected chatroom.
     *
     * @return the chatroom information of currently connected chatroom
     */
    public Task<ChatroomInfo> getChatroomInfo() {
        return core.getChatroomInfo();
    }

    /**
     * Update current user's user name
     *
     * @param userName user name to be set
     * @return a Task for performing the update process, if task was successful then new user name be set successfully
     */
    public Task<Void> updateNickname(String userName) {
        return core.setUserName(userName);
    }

    /**
     * Update target user's role in current chat room.
     *
     * @param user user in user list of the chatroom whose role is updated.
     * @param newRole role to be set on the user.
     * @return a Task for performing the update process.
     *
     * @see #updateUserRoleByMemberId(String, Role)
     */
    public Task<Void> updateUserRole(User user, Role newRole) {
        // The target user is identified by its label. A User built without a label carries
        // USER_LABEL_NOT_EXIST (-1) here.
        return core.updateUser(new MessagingEndpoint.UserTarget(user.getLabel(), newRole));
    }

    /**
     * Update target user's role in current chat room.
     *
     * @param memberId specified user identity to update.
     * @param newRole role to be set on the user of memberId.
     * @return a Task for performing the update process.
     *
     * @see #updateUserRole(User, Role)
     */
    public Task<Void> updateUserRoleByMemberId(String memberId, Role newRole) {
        // the target is identified by the caller's account id together with the member id
        return core.updateUser(new MessagingEndpoint.UserTarget(Credential.getAccountId(), memberId, newRole));
    }

    /**
     * Block indicate user on the chat room. once they are blocked, have no permission to send message in the chatroom.
     *
     * @param users object hold user information about target wanted to block.
     * @return the task that indicate block users successful or not.
     *
     * @see #reviveUsers(List)
     */
    public Task<Void> blockUsers(List<User> users) {
        return core.blockUsers(users);
    }

    /**
     * Reviving blocked indicate users on the chat room.
     *
     * @param users object hold user information about target wanted to revive.
     * @return the task that indicate revive user successful or not.
     *
     * @see #blockUsers(List)
     */
    public Task<Void> reviveUsers(List<User> users) {
        return core.reviveUsers(users);
    }

    /**
     * Remove a message on the current chat room.
     *
     * @param message object that wanted to remove.
     * @return the task that indicate message removed successful or not.
     */
    public Task<Void> removeMessage(Message message) {
        return core.removeMessage(message);
    }

    /**
     * Send text message to chat room
     *
     * @param text text that wanted send to room.
     * @return the task that indicate sending text message successful or not.
     */
    public Task<Void> sendMessage(String text) {
        // The first argument is the message type. This class sends three types: "text",
        // "aggregate" and "raw".
        return core.sendMessage("text", text);
    }

    /**
     * Pin messaage on chat room
     *
     * @param message message that wanted to pin.
     * @return the task that indicate specified message be pinned successful or not.
     *
     * @see #unpinMessage()
     */
    public Task<Void> pinMessage(Message message) {
        return core.pinMessage(message);
    }

    /**
     * Unpin messaage on chat room
     *
     * @return the task that indicate being pinned message be unpinned successful or not.
     *
     * @see #pinMessage(Message)
     */
    public Task<Void> unpinMessage() {
        return core.unpinMessage();
    }

    /**
     * aggregate random data
     *
     * @param data random data want to aggregate, the max legal data length is 100
     * @return A Task for performing the aggregate process
     */
    public Task<Void> sendAggregatedData(String data) {
        // Valid lengths are 1 to 100 characters. Null and "" fail, a 100-character string is sent,
        // and a 101-character string is rejected. Bad input never reaches the session; it comes
        // back as an already failed Task instead of a thrown exception.
        if (!TextUtils.isEmpty(data) && data.length() <= 100) {
            return core.sendMessage("aggregate", data);
        } else {
            return Tasks.forException(new MessagingException.RequestRejectedException(new IllegalArgumentException("Aggregate data must be between 1~100 characters.")));
        }
    }

    /**
     * Send raw data to chat room
     *
     * @param rawData raw data want to send. For converting from JSONObject or your own POJO to RawData, please use {@link io.privobex.android.sdk.messaging.RawData.Builder}.
     * @return A Task for performing the send raw data process
     *
     * @see io.privobex.android.sdk.messaging.RawData.Builder
     */
    public Task<Void> sendRawData(@NonNull RawData rawData) {
        try {
            // Despite @NonNull, a null argument becomes a failed Task rather than a
            // NullPointerException.
            if (rawData == null) {
                return Tasks.forException(new MessagingException.RequestRejectedException(new IllegalArgumentException("Check your raw data.")));
            }
            // The stored JSON text is parsed back into a Map or List, so the session receives a
            // structured value, not a quoted string.
            final JsonReader jsonReader = JsonReader.of(new Buffer().writeUtf8(rawData.getJsonText()));
            return core.sendMessage("raw", jsonReader.readJsonValue());
        } catch (IOException e) {
            // A parse failure is reported as a rejected request, the same way as invalid aggregate
            // data.
            return Tasks.forException(new MessagingException.RequestRejectedException(e));
        }
    }

    /**
     * Show a none official message to chat room. this message does not send to server.
     *
     * @param message message object need to set properly
     */
    public void addFakeMessage(Message message) {
        // The message is only dispatched locally through the session; nothing is sent to the
        // server.
        core.dispatchMessage(message);
    }

    /**
     * Get the user that currently connected to the room.
     *
     * @return user object
     */
    public User getCurrentUser() {
        return core.getCurrentUser();
    }

    /**
     * Get the pinned message.
     *
     * @return pinned message
     */
    public Message getPinnedMessage() {
        return core.getPinnedMessage();
    }

    /**
     * Get stickers
     *
     * @return the stickers that user could be used
     */
    public List<Sticker> getSticker() {
        return core.getStickers();
    }

    /**
     * Get the user count of the chatroom.
     *
     * @return user count
     */
    public int getUserCount() {
        return core.getUserCount();
    }

    /**
     * return the chat mode of currently connected chatroom
     *
     * @return chat mode
     */
    public ChatMode getChatMode() {
        return core.getChatMode();
    }

    /**
     * Get the time between every allowable message
     *
     * @return input time interval
     */
    public int getSendMessageInterval() {
        return core.getInputInterval();
    }

    /**
     * Get the current chatroom state
     *
     * @return current chatroom state
     */
    public ChatroomState getChatroomState() {
        return core.getState();
    }

    /**
     * Disconnect the chatroom and release resource of the chatroom.
     *
     * @return the task that indicate dis-connection successful or not.
     */
    public Task<Void> disconnect() {
        return core.disconnect();
    }

    /**
     * Add an event listener to chatroom. it could be used to handle event occur on the chatroom.
     *
     * @param listener listener to be added
     * @return the result about add listener successful or not
     */
    public boolean addEventListener(EventListener listener) {
        return core.addListener(listener);
    }

    /**
     * Add series event callback to chatroom. these listeners could be used to handle events occur on the chatroom.
     *
     * @param listeners listeners to be added
     */
    public void addAllEventListener(EventListener... listeners) {
        core.addListeners(listeners);
    }

    /**
     * Remove event listener on current chatroom.
     *
     * @param listener listener to be removed
     * @return the result about listener removal successful or not.
     */
    public boolean removeEventListener(EventListener listener) {
        return core.removeListener(listener);
    }

    /**
     * Remove all added event listeners on current chatroom.
     */
    public void removeAllEventListener() {
        core.clearListeners();
    }

    /**
     * Get total aggregated data counts since users connected to the chatroom.
     * If there is no data received, the method will return empty one.
     *
     * @return all aggregated data and it's total aggregated count since users connected to chatroom.
     */
    @NonNull
    public SimpleArrayMap<String, Integer> getTotalAggregatedData() {
        // Never null. The map is empty when no aggregated data has arrived since connecting.
        return core.getAggregatedCounts();
    }

    /**
     * Set metadata key-value pair
     *
     * @param key metadata key
     * @param value value associated with key
     * @param broadcast whether the update be broadcasted for other user in current chatroom
     * @return the task that indicate the update successful or not.
     */
    public Task<Void> setMetadata(@NonNull String key, @Nullable Object value, boolean broadcast) {
        return core.setMetadata(key, value, broadcast);
    }

    /**
     * Get metadata content under given keys.
     *
     * @param keys specific keys to be fetched
     * @return the Task holds metadata key with captured {@link ChatMetadata}
     */
    public Task<SimpleArrayMap<String, ChatMetadata>> getMetadata(@Nullable String... keys) {
        return core.getMetadata(keys);
    }

    /**
     * Immutable set of hosts handed to ChatroomSession. It can only be created through Builder.
     */
    public static class ChatroomConfig {
        private final String restHost;
        private final String socketHost;
        private final String cmsHost;

        private ChatroomConfig(Builder builder) {
            restHost = builder.restHost;
            socketHost = builder.socketHost;
            cmsHost = builder.cmsHost;
        }

        public String getRestHost() {
            return restHost;
        }

        public String getSocketHost() {
            return socketHost;
        }

        public String getCmsHost() {
            return cmsHost;
        }

        public static class Builder {
            /**
             * Defaults used when a setter is not called or is given an empty value.
             */
            private String restHost = "mgr.chatroom.example";
            private String socketHost = null;
            private String cmsHost = "app.chatroom.example";

            public Builder setRestHost(String restHost) {
                // Null or empty keeps the current value, so the REST host can never be cleared.
                if (!TextUtils.isEmpty(restHost)) {
                    this.restHost = restHost;
                }
                return this;
            }

            public Builder setSocketHost(String socketHost) {
                // Unlike the other hosts, the socket host is stored as given, including null,
                // which is also its default.
                this.socketHost = socketHost;
                return this;
            }

            public Builder setCmsHost(String cmsHost) {
                // Same rule as setRestHost: null or empty is ignored.
                if (!TextUtils.isEmpty(cmsHost)) {
                    this.cmsHost = cmsHost;
                }
                return this;
            }

            public ChatroomConfig build() {
                return new ChatroomConfig(this);
            }
        }
    }
}
