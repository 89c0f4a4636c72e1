/*
 * Fetches a fresh chatroom profile for getChatroomInfo and completes its task with the converted
 * ChatroomInfo. Unlike ChatProfileCallback, it leaves every session field untouched.
 */
package io.privobex.android.sdk.messaging;

import com.google.android.gms.tasks.TaskCompletionSource;
import com.ikala.android.httptask.CallManager;

import io.privobex.android.sdk.messaging.http.MessagingEndpoint;

import retrofit2.Call;
import retrofit2.Response;

final class ChatroomInfoCallback
    extends ChatroomSession.RetryingCallback<MessagingEndpoint.ChatProfile> {
    final ChatroomSession session;
    final TaskCompletionSource<ChatroomInfo> completion;

    ChatroomInfoCallback(ChatroomSession session, CallManager callManager,
        Call<MessagingEndpoint.ChatProfile> call, TaskCompletionSource source,
        TaskCompletionSource<ChatroomInfo> completion) {
        session.super(callManager, call, source);
        this.session = session;
        this.completion = completion;
    }

    @Override
    public void onResponse(Call<MessagingEndpoint.ChatProfile> call,
        Response<MessagingEndpoint.ChatProfile> response) {
        super.onResponse(call, response);
        // Success needs both a 2xx status and a body. RetryingCallback already handled a failed
        // status, and a 2xx reply with no body leaves the task pending.
        if (response.isSuccessful() && (response.body() != null)) {
            completion.setResult(response.body().toChatroomInfo());
        }
    }
}
