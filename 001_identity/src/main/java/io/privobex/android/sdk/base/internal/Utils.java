package io.privobex.android.sdk.base.internal;

import android.os.Handler;
import android.support.annotation.NonNull;

import java.util.concurrent.Executor;

public final class Utils {

    private Utils() {
    }

    /**
     * Runs each task on the thread of the given handler.
     */
    public static class HandlerThreadExecutor implements Executor {
        private final Handler handler;

        public HandlerThreadExecutor(@NonNull Handler handler) {
            this.handler = handler;
        }

        @Override
        public void execute(@NonNull Runnable command) {
            handler.post(command);
        }
    }
}
