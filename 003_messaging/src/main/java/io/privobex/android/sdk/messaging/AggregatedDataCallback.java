/*
 * Converts a reply to a paged aggregated-data history request into an AggregatedData array and
 * completes the task that getAggregatedData returned. ChatroomSession passes the same
 * TaskCompletionSource as both the retry source and the completion. Failed replies therefore go
 * through RetryingCallback's retry logic before the checks here run.
 */
package io.privobex.android.sdk.messaging;

import com.google.android.gms.tasks.TaskCompletionSource;
import com.ikala.android.httptask.CallManager;

import io.privobex.android.sdk.messaging.http.MessagingEndpoint;

import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

final class AggregatedDataCallback
    extends ChatroomSession.RetryingCallback<MessagingEndpoint.AggregatedDataResponse> {
    final ChatroomSession session;
    final TaskCompletionSource completion;

    AggregatedDataCallback(ChatroomSession session, CallManager callManager,
        Call<MessagingEndpoint.AggregatedDataResponse> call, TaskCompletionSource taskCompletionSource,
        TaskCompletionSource completion) {
        session.super(callManager, call, taskCompletionSource);
        this.session = session;
        this.completion = completion;
    }

    @Override
    public void onResponse(Call<MessagingEndpoint.AggregatedDataResponse> call,
        Response<MessagingEndpoint.AggregatedDataResponse> response) {
        // The base class handles non-2xx replies. It can schedule a retry or fail the source
        // before the body is examined below.
        super.onResponse(call, response);

        MessagingEndpoint.AggregatedDataResponse body = response.body();
        // A reply with no messages array is treated like a failure and completes the task with an
        // InternalException.
        if (response.isSuccessful() && body != null && body.messages != null) {
            AggregatedData[] messages = new AggregatedData[body.messages.length];
            for (int i = 0; i < messages.length; i++) {
                messages[i] = new AggregatedData();
                messages[i].createdDate = ApiErrorMapper.parseTime(body.messages[i].createdDate);
                for (Map<String, Object> entry : body.messages[i].aggregated) {
                    // Untyped JSON numbers in these maps arrive as Double, so "n" is cast and
                    // truncated. For example, 12.0 becomes 12 under its "key".
                    messages[i].data.put((String) entry.get("key"), ((Double) entry.get("n")).intValue());
                }
            }
            completion.setResult(messages);
        } else {
            completion.trySetException(new MessagingException.InternalException());
        }
    }
}
