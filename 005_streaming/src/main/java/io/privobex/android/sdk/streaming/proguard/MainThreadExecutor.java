/*
 * Runs tasks on the Android main thread. execute posts the runnable to a main-looper Handler, so
 * it runs later even when called from the main thread. getInstance creates the instance on its
 * first call and returns that one afterwards.
 */
package io.privobex.android.sdk.streaming.proguard;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public class MainThreadExecutor {
    public static MainThreadExecutor instance;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final Executor executor = new Executor() {
        @Override
        public void execute(Runnable command) {
            mainHandler.post(command);
        }
    };

    public MainThreadExecutor() {

    }

    public static MainThreadExecutor getInstance() {
        if (instance == null) {
            instance = new MainThreadExecutor();
        }
        return instance;
    }

    public void execute(Runnable runnable) {
        executor.execute(runnable);
    }
}
