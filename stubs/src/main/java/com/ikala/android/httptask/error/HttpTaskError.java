/*
 * Stand-in for the maker's HTTP task library (com.ikala.android.httptask), which is not served:
 * only the members the SDK calls.
 */
package com.ikala.android.httptask.error;

import android.support.annotation.Nullable;

import com.squareup.moshi.JsonDataException;
import com.squareup.moshi.JsonEncodingException;

import org.json.JSONException;

import retrofit2.Call;

/**
 * Maps a failed call's throwable to an id that callers switch on.
 */
public final class HttpTaskError {

    /** The call was cancelled. */
    public static final int CANCELLED = 6;
    /** The response arrived but could not be parsed. */
    public static final int UNPARSEABLE = 7;
    /** Anything else: the network failed. */
    public static final int UNMAPPED = Integer.MIN_VALUE;

    private HttpTaskError() {
    }

    public static int getThrowableMappingId(@Nullable Call<?> call, @Nullable Throwable t) {
        if (call != null && call.isCanceled()) {
            return CANCELLED;
        }
        if (t instanceof JsonDataException || t instanceof JsonEncodingException
                || t instanceof JSONException) {
            return UNPARSEABLE;
        }
        return UNMAPPED;
    }
}
