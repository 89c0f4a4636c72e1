package io.privobex.android.sdk.messaging;

/**
 * Errors about Chatroom.
 *
 * @deprecated The Messaging feature has deprecated.
 */
@Deprecated
public enum MessagingError {
    /**
     * cannot connected to server, maybe network is not available.
     */
    NETWORK_ERROR,
    /**
     * internal error.
     */
    INTERNAL_ERROR,
    /**
     * User has not login to server.
     */
    UNAUTHORIZED_ERROR,
    /**
     * User does not have permission to perform this action.
     */
    PERMISSION_ERROR,
    /**
     * cannot find specified chatroom.
     */
    UNKNOWN_CHATROOM,
    /**
     * server error.
     */
    SERVER_ERROR,
    /**
     * The request was sent but got rejected by server.
     */
    REQUEST_REJECTED,
    /**
     * The request was canceled.
     */
    TASK_CANCELED;
}
