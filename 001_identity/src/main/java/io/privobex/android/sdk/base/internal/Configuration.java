/*
 * Holds SDK-wide constants; the only one is the user agent that both the chat socket and Glide
 * image requests send.
 */
package io.privobex.android.sdk.base.internal;

public final class Configuration {

    /**
     * Sent to the chat socket so the server can tell SDK clients apart.
     */
    public static final String USER_AGENT = "privobex-android-sdk/1.0";

    private Configuration() {
    }
}
