/*
 * Runs after an unexpected exception has stopped a live stream. It returns the manager to PREPARED
 * and hands the cause to listeners, wrapped in a NetworkException.
 */
package io.privobex.android.sdk.streaming.proguard;

import com.google.android.gms.tasks.OnSuccessListener;

import io.privobex.android.sdk.streaming.StreamManager;
import io.privobex.android.sdk.streaming.error.StreamException;

public class StreamErrorListener implements OnSuccessListener<Void> {
    public final StreamEventHandler eventHandler;
    public final Exception exception;

    public StreamErrorListener(StreamEventHandler eventHandler, Exception exception) {
        this.eventHandler = eventHandler;
        this.exception = exception;
    }

    @Override
    public void onSuccess(Void aVoid) {
        eventHandler.manager.state = StreamManager.STATE_PREPARED;
        // The id is read before it is cleared, so listeners still learn which live failed.
        String liveId = eventHandler.manager.liveId;
        eventHandler.manager.liveId = null;
        eventHandler.manager.dispatchError(eventHandler.manager.listeners,
                new StreamException.NetworkException(exception), liveId);
    }
}
