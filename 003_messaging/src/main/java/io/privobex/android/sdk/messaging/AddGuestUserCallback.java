/*
 * Finishes the add-user step of the connect sequence. On a successful reply it stores the user
 * token, label, current user and socket settings on the session, then opens the socket. Error
 * replies and transport failures reach the session's handleError through the SessionCallback base.
 */
package io.privobex.android.sdk.messaging;

import android.text.TextUtils;

import com.ikala.android.httptask.CallManager;

import io.privobex.android.sdk.authentication.internal.Utils;
import io.privobex.android.sdk.messaging.http.MessagingEndpoint;

import retrofit2.Call;
import retrofit2.Response;

final class AddGuestUserCallback
    extends ChatroomSession.SessionCallback<MessagingEndpoint.AddUsersResult> {
    final ChatroomSession session;

    AddGuestUserCallback(ChatroomSession session, CallManager callManager,
        Call<MessagingEndpoint.AddUsersResult> call, CallManager.OnHttpTaskLoadingCallback loadingCallback) {
        session.super(callManager, call, loadingCallback);
        this.session = session;
    }

    @Override
    public void onResponse(Call<MessagingEndpoint.AddUsersResult> call,
        Response<MessagingEndpoint.AddUsersResult> response) {
        super.onResponse(call, response);

        // A reply that arrives after the session stopped connecting is dropped, so a late response
        // cannot open a socket for a closed session.
        if (!session.isActive()) {
            return;
        }

        if (response.isSuccessful() && (response.body() != null)) {
            // Only the first user entry is read, because the request names a single user.
            MessagingEndpoint.AddUsersResult.UserMeta meta = response.body().userMetas[0];
            session.userToken = meta.userToken;
            session.label = meta.label;
            session.currentUser = new User.UserBuilder(response.body().userModel).build();
            session.socketConfig = response.body().socket;

            // A socket host set in the config replaces the host the server returned. The
            // configured value goes through Utils.createBaseUrl first.
            if (!TextUtils.isEmpty(session.config.getSocketHost())) {
                session.socketConfig.host =
                    Utils.createBaseUrl(session.config.getSocketHost());
            }

            // The socket's connect handler emits "subscribe" with userToken and chatId, so both
            // must already be set above this call.
            session.connectSocket(session.socketConfig);
        }
    }
}
