package io.privobex.android.sdk.messaging;

/**
 * Represents the state of chat room.
 */
public enum ChatroomState {
    /**
     * The chat room is in idle state when not connected successfully, e.g. create connection
     * initially or call {@link ChatroomManager#disconnect()} successfully.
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
