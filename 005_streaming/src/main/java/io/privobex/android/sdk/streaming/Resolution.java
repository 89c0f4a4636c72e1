/*
 * Maps three fixed output choices to a width-by-height VideoSize, each in a 16:9 landscape shape;
 * for example, _720p holds 1280 by 720.
 */
package io.privobex.android.sdk.streaming;

import androidx.annotation.NonNull;

import io.privobex.android.sdk.streaming.proguard.VideoSize;

/**
 * Resolution constrains the resolution options to publisher.
 */
public enum Resolution {
    _360p(new VideoSize(640, 360)),
    _720p(new VideoSize(1280, 720)),
    _1080p(new VideoSize(1920, 1080));

    Resolution(@NonNull VideoSize size) {
        this.size = size;
    }

    @NonNull
    private VideoSize size;

    @NonNull
    public VideoSize getSize() {
        return size;
    }
}
