package io.privobex.android.sdk.streaming.screencast;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.Service;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.Task;

import io.privobex.android.sdk.streaming.StreamManager;

/**
 * ScreencastSession is what the app runs inside the screencast service that
 * {@link StreamManager#initialize(io.privobex.android.sdk.authentication.identity.Identity, Bundle)}
 * starts. The app names its class in the manifest meta-data
 * "io.privobex.android.sdk.streaming.SCREENCAST_SESSION_CLASS_NAME"; the class needs a public
 * no-argument constructor.
 */
public interface ScreencastSession {
    /**
     * The service has created the session.
     *
     * @param service the service that hosts the session
     * @param sessionListener lets the session update its notification or end the service
     * @param screencastConfig the bundle given to StreamManager.initialize
     */
    void onSessionCreate(@NonNull Service service, @NonNull SessionListener sessionListener, @Nullable Bundle screencastConfig);

    /**
     * The session's StreamManager has been initialized, or has failed to be.
     */
    void onStreamManagerInitComplete(@NonNull Task<StreamManager> task);

    /**
     * The channel of the service's notification, made on Android 8.0 and later.
     */
    NotificationChannel getNotificationChannel();

    /**
     * The notification that the service shows while it runs in the foreground.
     */
    Notification getNotification();

    /**
     * The service is being destroyed.
     */
    void onSessionDestroy();

    /**
     * What a session can ask of its service.
     */
    interface SessionListener {
        /**
         * Replaces the service's notification.
         */
        void updateNotification(Notification notification);

        /**
         * Ends the service.
         */
        void destroyService();
    }
}
