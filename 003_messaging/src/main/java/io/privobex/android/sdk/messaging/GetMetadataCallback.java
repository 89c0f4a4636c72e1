/*
 * Completes a getMetadata task with the metadata map built from a successful reply.
 * RetryingCallback handles failed replies, which retries and then fails the same task.
 */
package io.privobex.android.sdk.messaging;

import com.google.android.gms.tasks.TaskCompletionSource;
import com.ikala.android.httptask.CallManager;

import io.privobex.android.sdk.messaging.http.MessagingEndpoint;

import retrofit2.Call;
import retrofit2.Response;

final class GetMetadataCallback
    extends ChatroomSession.RetryingCallback<MessagingEndpoint.MetadataResponse> {
    final ChatroomSession session;
    final TaskCompletionSource completion;

    GetMetadataCallback(ChatroomSession session, CallManager callManager,
        Call<MessagingEndpoint.MetadataResponse> call,
        TaskCompletionSource source,
        TaskCompletionSource completion) {
        session.super(callManager, call, source);
        this.session = session;
        this.completion = completion;
    }

    @Override
    public void onResponse(Call<MessagingEndpoint.MetadataResponse> call,
        Response<MessagingEndpoint.MetadataResponse> response) {
        super.onResponse(call, response);
        if (response.isSuccessful()) {
            // session.toMetadataMap keeps only public entries, so private metadata never reaches
            // the caller even when the server returns it.
            MessagingEndpoint.MetadataResponse.MetaEntry[] meta = response.body().meta;
            completion.setResult(session.toMetadataMap(meta));
        }
    }
}
