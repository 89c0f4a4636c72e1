/*
 * Callback with one method for success, which carries no value, and one for failure, which
 * receives the exception.
 */
package io.privobex.android.sdk.messaging.ui.interfaces;

public interface SendMessageListener {

    void onSuccess(Void unused);

    void onFailure(Exception exception);
}
