/*
 * Runs one publish attempt each time the retry controller fires. Once a stop has begun it fails
 * the pending start with InterruptedException; otherwise it marks CONNECTING and restarts the
 * engine after stopping it.
 */
package io.privobex.android.sdk.streaming.proguard;

import com.ikala.android.controller.Retriable;

import io.privobex.android.sdk.streaming.StreamManager;
import io.privobex.android.sdk.streaming.error.StreamException;

public class RetryAction implements Retriable {
    public final StreamManagerImpl manager;

    public RetryAction(StreamManagerImpl manager) {
        this.manager = manager;
    }

    @Override
    public void retry() {
        if (manager.stopping) {
            manager.startSource.trySetException(new StreamException.InterruptedException());
            return;
        }
        manager.state = StreamManager.STATE_CONNECTING;
        // prepareStop(false) fails at once while another stop is pending, so in that case no
        // restart runs.
        manager.prepareStop(false).addOnSuccessListener(new RetryCompleteListener(this));
    }
}
