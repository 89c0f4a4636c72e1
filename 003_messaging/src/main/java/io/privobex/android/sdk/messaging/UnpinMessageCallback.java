/*
 * Completes the unpin task with a null result on a 2xx reply. RetryingCallback handles failures,
 * which retries retryable errors and then fails the same task.
 */
package io.privobex.android.sdk.messaging;

import com.google.android.gms.tasks.TaskCompletionSource;
import com.ikala.android.httptask.CallManager;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

final class UnpinMessageCallback extends ChatroomSession.RetryingCallback<ResponseBody> {
    final ChatroomSession session;
    final TaskCompletionSource<Void> completion;

    UnpinMessageCallback(ChatroomSession session, CallManager callManager, Call<ResponseBody> call,
                         TaskCompletionSource source, TaskCompletionSource<Void> completion) {
        session.super(callManager, call, source);
        this.session = session;
        this.completion = completion;
    }

    @Override
    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        super.onResponse(call, response);
        // The local pinnedMessage is not cleared here. It changes when the "pinned_message" socket
        // event arrives.
        if (response.isSuccessful()) {
            completion.setResult(null);
        }
    }
}
