/*
 * Stand-in for the maker's HTTP task library (com.ikala.android.httptask), which is not served:
 * only the members the SDK calls.
 */
package com.ikala.android.httptask;

import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Tracks the calls that are under way so that their owner can cancel them all at once.
 */
public class CallManager {

    private final Set<Call<?>> calls = new HashSet<>();

    synchronized void add(Call<?> call) {
        calls.add(call);
    }

    synchronized void remove(Call<?> call) {
        calls.remove(call);
    }

    /**
     * Cancels every call that has not finished; their callbacks get onFailure.
     */
    public void cancelAllCalls() {
        ArrayList<Call<?>> pending;
        synchronized (this) {
            pending = new ArrayList<>(calls);
            calls.clear();
        }
        for (Call<?> call : pending) {
            call.cancel();
        }
    }

    /**
     * Told when a tracked call finishes, whatever its outcome.
     */
    public interface OnHttpTaskLoadingCallback {
        void onLoadingFinished(Call<?> call);
    }

    /**
     * Registers its call with the manager; onResponse and onFailure deregister it and tell the
     * loading callback. Subclasses call super first.
     */
    public static class Callback<T> implements retrofit2.Callback<T> {
        private final CallManager manager;
        private final OnHttpTaskLoadingCallback loadingCallback;

        public Callback(@Nullable CallManager manager, @Nullable Call<T> call,
                @Nullable OnHttpTaskLoadingCallback loadingCallback) {
            this.manager = manager;
            this.loadingCallback = loadingCallback;
            if (manager != null && call != null) {
                manager.add(call);
            }
        }

        @Override
        public void onResponse(Call<T> call, Response<T> response) {
            finish(call);
        }

        @Override
        public void onFailure(Call<T> call, Throwable t) {
            finish(call);
        }

        private void finish(Call<T> call) {
            if (manager != null) {
                manager.remove(call);
            }
            if (loadingCallback != null) {
                loadingCallback.onLoadingFinished(call);
            }
        }
    }
}
