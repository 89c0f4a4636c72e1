package io.privobex.android.sdk.messaging.user;

/**
 * The user lists of a chatroom that can be fetched.
 */
public enum UserType {
    /**
     * Users now in the chatroom.
     */
    ONLINE_USER,
    /**
     * Users with a managing role: global or local manager, master or moderator.
     */
    SUPERVISOR,
    /**
     * Users blocked in the chatroom.
     */
    BLOCKED
}
