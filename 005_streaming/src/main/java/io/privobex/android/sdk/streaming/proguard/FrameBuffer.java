/*
 * Holds a zero-filled array of frameSize bytes that starts out ready.
 */
package io.privobex.android.sdk.streaming.proguard;

public class FrameBuffer {
    public boolean ready;
    public byte[] buffer;

    public FrameBuffer(int frameWidth, int frameSize) {
        ready = true;
        buffer = new byte[frameSize];
    }
}
