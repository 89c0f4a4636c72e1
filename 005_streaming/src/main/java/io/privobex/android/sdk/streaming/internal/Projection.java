/*
 * Lowercase constants, so name() gives the server's string directly.
 */
package io.privobex.android.sdk.streaming.internal;

/**
 * How a live event's picture is projected. The constant names are the server's values.
 */
public enum Projection {
    flat,
    equirectangular
}
