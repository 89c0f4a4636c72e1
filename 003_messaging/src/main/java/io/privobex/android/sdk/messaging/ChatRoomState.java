package io.privobex.android.sdk.messaging;

/**
 * Represents the state of chat room.
 */
public enum ChatRoomState {
    /**
     * The chat room is in idle state when not connected successfully, e.g. create connection
     * initially or call {@link ChatRoomManager#disconnect()} successfully.
     */
    IDLE,

    /**
     * The chat room is connected successfully.
     */
    CONNECTED,

    /**
     * The chat room is connecting.
     */
    CONNECTING,

    /**
     * The chat room is disconnecting.
     */
    DISCONNECTING
}
