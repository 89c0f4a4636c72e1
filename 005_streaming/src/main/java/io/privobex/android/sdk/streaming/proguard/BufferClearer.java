/*
 * Zeroes every byte of the buffer when built with enabled false and leaves it alone when true;
 * temp, pts and frIndex are ignored, and the result is always false.
 */
package io.privobex.android.sdk.streaming.proguard;

public class BufferClearer extends BufferProcessor {
    public boolean enabled;

    public BufferClearer(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean getEnabled() {
        return enabled;
    }

    @Override
    public boolean process(byte[] buffer, byte[] temp, long pts, int frIndex) {
        if (!enabled) {
            for (int i = 0; i < buffer.length; i++) {
                buffer[i] = 0;
            }
        }
        return false;
    }
}
