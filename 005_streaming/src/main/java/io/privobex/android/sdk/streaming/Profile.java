/*
 * Lists the transcoding choices a live event can take; each constant keeps the lowercase string
 * that toString hands the server. The names start with an underscore because Java identifiers
 * cannot begin with a digit.
 */
package io.privobex.android.sdk.streaming;

import androidx.annotation.NonNull;

/**
 * Profile is the set of resolutions that a live event is transcoded to for its viewers.
 */
public enum Profile {
    /**
     * Up to 360p.
     */
    _360P("360p"),
    /**
     * Up to 720p.
     */
    _720P("720p"),
    /**
     * Up to 720p, plus the source as it is published.
     */
    _720P_AND_SOURCE("720p_and_source");

    private final String value;

    Profile(@NonNull String value) {
        this.value = value;
    }

    /**
     * The value sent to the server, e.g. "720p" for _720P.
     */
    @NonNull
    @Override
    public String toString() {
        return value;
    }
}
