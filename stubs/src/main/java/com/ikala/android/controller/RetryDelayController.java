/*
 * Stand-in for the maker's controller library (com.ikala.android.controller), which is not
 * served: only the members the SDK calls.
 */
package com.ikala.android.controller;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a Retriable after a delay, at most maxCount times until stop() resets the count. With
 * exponential back-off the n-th retry waits base * 2^(n-1) ms, else base ms.
 */
public class RetryDelayController {

    private final Retriable retriable;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable runRetry = new Runnable() {
        @Override
        public void run() {
            retriable.retry();
        }
    };
    private int maxCount = 3;
    private long baseRetryInterval = 1000;
    private boolean exponentialBackoff;
    private int count;

    public RetryDelayController(Retriable retriable) {
        this.retriable = retriable;
    }

    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
    }

    public void setBaseRetryInterval(long baseRetryInterval) {
        this.baseRetryInterval = baseRetryInterval;
    }

    public void enableExponentialBackoff(boolean enable) {
        this.exponentialBackoff = enable;
    }

    public synchronized boolean canRetry() {
        return count < maxCount;
    }

    /**
     * Schedules the next retry; false once maxCount retries have run.
     */
    public synchronized boolean retry() {
        if (!canRetry()) {
            return false;
        }
        long delay = exponentialBackoff ? baseRetryInterval << count : baseRetryInterval;
        count++;
        handler.removeCallbacks(runRetry);
        handler.postDelayed(runRetry, delay);
        return true;
    }

    /**
     * Runs the next retry now; false once maxCount retries have run.
     */
    public synchronized boolean retryImmediately() {
        if (!canRetry()) {
            return false;
        }
        count++;
        handler.removeCallbacks(runRetry);
        handler.post(runRetry);
        return true;
    }

    /**
     * Drops a pending retry and starts the count again.
     */
    public synchronized void stop() {
        handler.removeCallbacks(runRetry);
        count = 0;
    }
}
