/*
 * An immutable width and height pair; the public final fields and the getters give the same
 * values.
 */
package io.privobex.android.sdk.streaming.proguard;

/**
 * A video size in pixels, as the encoder is given it.
 */
public class VideoSize {
    public final int width;
    public final int height;

    public VideoSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
