/*
 * A single callback, signIn, that asks the app to sign the user in.
 */
package io.privobex.android.sdk.messaging.ui.interfaces;

/**
 * Asked to sign the user in when a guest tries to chat where only members may.
 */
public interface SignInListener {
    void signIn();
}
