/*
 * Picks bitrate bounds by pixel count in three tiers: up to 640x360 gives 512,000 to 614,400, up
 * to 1280x720 gives 1,024,000 to 2,048,000, and larger gives 1,024,000 to 3,584,000. 1920x1080
 * (2,073,600 pixels) falls in the top tier.
 */
package io.privobex.android.sdk.streaming.proguard;

public class BitrateLimits {
    public static int getMinBitrate(int videoWidth, int videoHeight) {
        int pixelCount = videoWidth * videoHeight;
        if (pixelCount <= 640 * 360) {
            return 500 * 1024;
        } else if (pixelCount <= 1280 * 720) {
            return 1000 * 1024;
        } else {
            return 1000 * 1024;
        }
    }

    public static int getMaxBitrate(int videoWidth, int videoHeight) {
        int pixelCount = videoWidth * videoHeight;
        if (pixelCount <= 640 * 360) {
            return 600 * 1024;
        } else if (pixelCount <= 1280 * 720) {
            return 2000 * 1024;
        } else {
            return 3500 * 1024;
        }
    }
}
