package io.privobex.android.sdk.streaming.proguard;

/**
 * Read-only view of a frame count and the paused, looping and active flags.
 */
public interface StreamConfig2 {
    int getFrameCount();
    boolean getPaused();
    boolean getLooping();
    boolean getActive();
}
