package io.privobex.android.sdk.messaging.internal;

/**
 * Reordering constants changes their ordinal() values and compareTo ordering.
 */
public enum Role {
    MASTER,
    MODERATOR,
    NORMAL,
    GLOBAL_MANAGER,
    BLOCKED,
    UNKNOWN;
}
