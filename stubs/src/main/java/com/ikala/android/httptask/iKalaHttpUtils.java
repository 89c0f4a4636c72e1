/*
 * Stand-in for the maker's HTTP task library (com.ikala.android.httptask), which is not served:
 * only the members the SDK calls.
 */
package com.ikala.android.httptask;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public final class iKalaHttpUtils {

    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();

    private iKalaHttpUtils() {
    }

    /**
     * The one client that every endpoint and socket shares, so they share its connection pool.
     */
    public static OkHttpClient getOkHttpClient() {
        return CLIENT;
    }
}
