/*
 * Callback pair reporting a ChatroomManager on success or an Exception on failure.
 */
package io.privobex.android.sdk.messaging.ui.interfaces;

import io.privobex.android.sdk.messaging.ChatroomManager;

public interface CredentialAuthorizeListener {
    void onSuccess(ChatroomManager chatroomManager);

    void onFailure(Exception exception);
}
