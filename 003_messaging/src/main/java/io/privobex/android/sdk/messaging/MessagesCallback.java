/*
 * Turns a paged message history reply into Message objects and completes the task that getMessages
 * returned. The same TaskCompletionSource also serves as the retry source in RetryingCallback.
 */
package io.privobex.android.sdk.messaging;

import com.google.android.gms.tasks.TaskCompletionSource;
import com.ikala.android.httptask.CallManager;

import io.privobex.android.sdk.messaging.http.MessagingEndpoint;

import retrofit2.Call;
import retrofit2.Response;

final class MessagesCallback
    extends ChatroomSession.RetryingCallback<MessagingEndpoint.MessagesResponse> {
    final ChatroomSession session;
    final TaskCompletionSource completion;

    MessagesCallback(ChatroomSession session, CallManager callManager, Call<MessagingEndpoint.MessagesResponse> call,
        TaskCompletionSource taskCompletionSource, TaskCompletionSource completion) {
        session.super(callManager, call, taskCompletionSource);
        this.session = session;
        this.completion = completion;
    }

    @Override
    public void onResponse(Call<MessagingEndpoint.MessagesResponse> call,
        Response<MessagingEndpoint.MessagesResponse> response) {
        super.onResponse(call, response);

        MessagingEndpoint.MessagesResponse body = response.body();
        // A reply with no messages array completes the task with an InternalException instead of
        // an empty array.
        if (response.isSuccessful() && body != null && body.messages != null) {
            Message[] messages = new Message[body.messages.length];
            for (int i = 0; i < messages.length; i++) {
                // Uses the session's sticker map, the same one that resolves live "message"
                // events, so history and live messages resolve stickers alike.
                messages[i] = new Message.Builder(body.messages[i], session.stickerMap).build();
            }
            completion.trySetResult(messages);
        } else {
            completion.trySetException(new MessagingException.InternalException());
        }
    }
}
