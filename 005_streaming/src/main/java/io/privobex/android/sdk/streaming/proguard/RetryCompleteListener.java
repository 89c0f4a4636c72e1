/*
 * Starts engine streaming once the stop requested by RetryAction succeeds, so each attempt begins
 * from a stopped engine.
 */
package io.privobex.android.sdk.streaming.proguard;

import com.google.android.gms.tasks.OnSuccessListener;

public class RetryCompleteListener implements OnSuccessListener<Void> {
    public final RetryAction retryAction;

    public RetryCompleteListener(RetryAction retryAction) {
        this.retryAction = retryAction;
    }

    @Override
    public void onSuccess(Void aVoid) {
        retryAction.manager.engine.startStreaming();
    }
}
