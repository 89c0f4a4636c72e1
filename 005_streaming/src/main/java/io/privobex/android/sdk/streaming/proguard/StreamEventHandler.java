/*
 * Receives engine callbacks and turns them into manager state changes and task outcomes. onError
 * either resolves the pending start with the live id or fails it with a mapped StreamException.
 * onException tears down a running stream, and onProgress completes a pending stop. All three read
 * and write the manager's shared state, stopping flag, startSource and stopSource directly,
 * without locking.
 */
package io.privobex.android.sdk.streaming.proguard;

import android.text.TextUtils;

import com.ikala.android.httptask.error.HttpTaskError;

import io.privobex.android.sdk.streaming.StreamManager;
import io.privobex.android.sdk.streaming.error.StreamException;

public class StreamEventHandler implements ErrorListener {
    public final StreamManagerImpl manager;

    public StreamEventHandler(StreamManagerImpl manager) {
        this.manager = manager;
    }

    @Override
    public void onError(Exception e, String description) {
        // A null error with an empty description signals a successful connect. It starts stats
        // polling and resolves the pending start with the current live id.
        if (e == null && TextUtils.isEmpty(description)) {
            manager.state = StreamManager.STATE_STREAMING;
            manager.handler.post(manager.statusTask);
            manager.startSource.trySetResult(manager.liveId);
        } else {
            // Any failure report also ends a pending stop, so a caller waiting on prepareStop is
            // released.
            if (manager.stopSource != null) {
                manager.stopSource.trySetResult(null);
            }
            // A requested stop takes precedence over the real cause; InterruptedException is not
            // retryable, so retryOrFail stops trying.
            if (manager.stopping) {
                manager.startSource.trySetException(new StreamException.InterruptedException());
            } else {
                Exception exception;
                // Without a description, a mapping id of UNMAPPED gives InternalException and any
                // other gives NetworkException. With one, the description holds a numeric publish
                // error code.
                if (description == null) {
                    if (HttpTaskError.getThrowableMappingId(null, e) == HttpTaskError.UNMAPPED) {
                        exception = new StreamException.InternalException();
                    } else {
                        exception = new StreamException.NetworkException(e);
                    }
                } else {
                    // Example: "4004" gives StreamOccupiedException, "4008" gives
                    // EventExpiredException, and "5001" gives PublishException(5001); a
                    // non-numeric description throws NumberFormatException out of this callback.
                    int code = Integer.parseInt(description);
                    switch (code) {
                        case 4004:
                            exception = new StreamException.StreamOccupiedException();
                            break;
                        case 4008:
                            exception = new StreamException.EventExpiredException();
                            break;
                        default:
                            exception = new StreamException.PublishException(code);
                    }
                }
                manager.startSource.trySetException(exception);
            }
        }
    }

    @Override
    public void onException(Exception e) {
        // Only an active stream is torn down here; exceptions in any other state are ignored.
        if (manager.state != StreamManager.STATE_STREAMING) {
            return;
        }
        // stopping is set first, so a retry racing with this teardown fails with
        // InterruptedException instead of reconnecting.
        manager.stopping = true;
        manager.state = StreamManager.STATE_DISCONNECTING;
        manager.prepareStop(false).addOnSuccessListener(new StreamErrorListener(this, e));
    }

    @Override
    public void onProgress(int percentComplete) {
        // Any progress callback completes a pending stop task; with no stop pending it does
        // nothing.
        if (manager.stopSource != null) {
            manager.stopSource.trySetResult(null);
        }
    }
}
