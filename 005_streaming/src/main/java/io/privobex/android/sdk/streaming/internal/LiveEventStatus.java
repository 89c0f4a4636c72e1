/*
 * Lowercase constants, so name() yields the server's string unchanged.
 */
package io.privobex.android.sdk.streaming.internal;

/**
 * A live event's status on the server. The constant names are the server's values.
 */
public enum LiveEventStatus {
    waiting,
    live,
    ended
}
