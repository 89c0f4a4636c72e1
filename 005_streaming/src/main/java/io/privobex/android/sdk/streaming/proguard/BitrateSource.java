/*
 * Gives BitrateController the drop ratio and the actual and target bitrate, and takes the bitrate
 * it picks.
 */
package io.privobex.android.sdk.streaming.proguard;

public interface BitrateSource {
    float getDropRatio();

    int getCurrentBitrate();

    int getTargetBitrate();

    void setBitrate(int bitrate);
}
