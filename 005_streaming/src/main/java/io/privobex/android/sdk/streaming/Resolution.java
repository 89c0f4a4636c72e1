package io.privobex.android.sdk.streaming;

import androidx.annotation.NonNull;

import io.privobex.android.sdk.streaming.proguard.VideoEncoder;

/**
 * Resolution constrains the resolution options to publisher.
 */
public enum Resolution {
    /**
     * All three sizes are 16:9. StreamConfig.Builder.highestResolution reads only the height,
     * which is 360, 720 or 1080.
     */
    _360p(new VideoEncoder(640, 360)),
    _720p(new VideoEncoder(1280, 720)),
    _1080p(new VideoEncoder(1920, 1080));

    Resolution(@NonNull VideoEncoder size) {
        this.size = size;
    }

    @NonNull
    private VideoEncoder size;

    @NonNull
    public VideoEncoder getSize() {
        return size;
    }
}
