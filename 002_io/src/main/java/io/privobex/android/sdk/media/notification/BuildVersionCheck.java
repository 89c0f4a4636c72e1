/*
 * Keeps the platform SDK_INT comparison in one place so notification code can branch on whether
 * channels are supported.
 */
package io.privobex.android.sdk.media.notification;

import android.os.Build;

/**
 * Version checks of the notification package.
 */
final class BuildVersionCheck {

    private BuildVersionCheck() {
    }

    /**
     * True from Android 8.0 (API 26) on, where notifications need a NotificationChannel.
     */
    static boolean isAtLeastOreo() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }
}
