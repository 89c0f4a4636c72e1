/*
 * Holds the settings for a screen-capture stream: a MediaProjection, an output width and height,
 * and a density in dpi. The Builder starts from 426 by 240 at the platform's default density, and
 * build passes its current values to the private constructor, which filters out non-positive
 * sizes.
 */
package io.privobex.android.sdk.streaming;

import android.media.projection.MediaProjection;
import android.util.DisplayMetrics;

import androidx.annotation.NonNull;

public class ScreencastStreamConfig {

    public MediaProjection mediaProjection;

    public int outputWidth;
    public int outputHeight;
    public int densityDpi;

    private ScreencastStreamConfig(@NonNull MediaProjection mediaProjection, int outputWidth, int outputHeight, int densityDpi) {
        this.mediaProjection = mediaProjection;
        // Width and height are accepted only as a pair and only when both are positive; otherwise
        // both stay 0. For example, videoResolution(1280, 0) yields 0 by 0, not 1280 by 240.
        if (outputWidth > 0 && outputHeight > 0) {
            this.outputWidth = outputWidth;
            this.outputHeight = outputHeight;
        }
        // A zero or negative dpi leaves densityDpi at 0 instead of the builder's default.
        if (densityDpi > 0) {
            this.densityDpi = densityDpi;
        }
    }

    public MediaProjection getMediaProjection() {
        return mediaProjection;
    }

    public int getOutputWidth() {
        return outputWidth;
    }

    public int getOutputHeight() {
        return outputHeight;
    }

    public int getDensityDpi() {
        return densityDpi;
    }

    public static class Builder {
        public int outputWidth = 426;
        public int outputHeight = 240;
        public int densityDpi = DisplayMetrics.DENSITY_DEFAULT;
        public MediaProjection mediaProjection;

        public Builder mediaProjection(@NonNull MediaProjection mediaProjection) {
            this.mediaProjection = mediaProjection;
            return this;
        }

        public Builder videoResolution(int width, int height) {
            outputWidth = width;
            outputHeight = height;
            return this;
        }

        public Builder densityDpi(int dpi) {
            densityDpi = dpi;
            return this;
        }

        public ScreencastStreamConfig build() {
            return new ScreencastStreamConfig(mediaProjection, outputWidth, outputHeight, densityDpi);
        }
    }
}
