package io.privobex.android.sdk.messaging.interfaces;

import android.support.annotation.Nullable;
import android.support.v4.util.SimpleArrayMap;

import io.privobex.android.sdk.messaging.ChatMetadata;
import io.privobex.android.sdk.messaging.ChatMode;
import io.privobex.android.sdk.messaging.Message;
import io.privobex.android.sdk.messaging.User;

/**
 * Listener for chatroom events.
 */
public interface EventListener {

    /**
     * The connection is connected.
     */
    void onConnected();

    /**
     * The connection can not be established.
     *
     * @param exception the exception
     */
    void onConnectFailed(Exception exception);

    /**
     * The connection has an error.
     *
     * @param exception the exception
     */
    void onError(Exception exception);

    /**
     * The connection has disconnected.
     */
    void onDisconnected();

    /**
     * New Message is added.
     *
     * @param message Message
     */
    void onMessageAdded(Message message);

    /**
     * A Message is removed.
     *
     * @param id the message id
     */
    void onMessageRemoved(String id);

    /**
     * All Messages are flushed.
     */
    void onMessageFlushed();

    /**
     * The Aggregated Data has been updated
     *
     * @param newData  Map with the new Values
     */
    void onAggregatedDataAdded(SimpleArrayMap<String, Integer> newData);

    /**
     * The raw data is added
     *
     * @param rawData  Message
     */
    void onRawDataAdded(Message rawData);

    /**
     * Joined users.
     *
     * @param joinedUsers User array
     */
    void onUserJoined(User... joinedUsers);

    /**
     * User info is updated.
     *
     * @param userArray User array
     */
    void onUserUpdated(User... userArray);

    /**
     * Left users.
     *
     * @param labels labels of the users who left
     */
    void onUserLeft(Integer... labels);

    /**
     * User Count.
     *
     * @param userCount User Count
     */
    void userCount(int userCount);

    /**
     * Chat mode is changed.
     *
     * @param chatMode The chat mode of the chatroom
     */
    void onChatWriteModeChanged(ChatMode chatMode);

    /**
     * Input interval is changed.
     *
     * @param interval The input interval of the chatroom
     */
    void onInputIntervalChanged(int interval);

    /**
     * The pinned message has been updated
     *
     * @param pinnedMessage The message to pin, null if cancel pin.
     */
    void onPinnedMessageUpdated(@Nullable Message pinnedMessage);

    /**
     * The metadata has been updated
     *
     * @param updates The updates records
     */
    void onMetadataUpdated(SimpleArrayMap<String, ChatMetadata> updates);
}
