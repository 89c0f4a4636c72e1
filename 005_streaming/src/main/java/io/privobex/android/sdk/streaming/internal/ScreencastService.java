/*
 * Runs a screen-cast session inside a foreground service. createIntent packs an identity and a
 * config bundle, and the first onStartCommand reads them back and builds the session class named
 * in the app's manifest meta-data. The service then gives the session a listener, starts
 * StreamManager for the identity and promotes itself with the session's notification. The session
 * drives the service back through that listener, swapping the notification or asking it to stop.
 * screencastSession is the shared state: it is null until creation succeeds and again after
 * release, and each step checks it first.
 */
package io.privobex.android.sdk.streaming.internal;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationManagerCompat;

import io.privobex.android.sdk.authentication.identity.Identity;
import io.privobex.android.sdk.streaming.R;
import io.privobex.android.sdk.streaming.StreamManager;
import io.privobex.android.sdk.streaming.screencast.ScreencastSession;

public final class ScreencastService extends Service {

    public static final String TAG = ScreencastService.class.getSimpleName();
    public ScreencastSession screencastSession;
    public NotificationManagerCompat notificationManager;

    /**
     * Set by the first start and never cleared, so any later start request for this instance
     * returns at once.
     */
    public boolean started = false;

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static Intent createIntent(Context context, Identity identity, Bundle screencastConfig) {
        // These extra keys must match the ones onStartCommand reads back.
        Intent intent = new Intent(context, ScreencastService.class);
        intent.putExtra("identity", identity);
        intent.putExtra("screencast_config", screencastConfig);
        return intent;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public int onStartCommand(@NonNull Intent intent, int flags, int startId) {
        if (started) {
            // With START_NOT_STICKY the system does not restart the service with a null intent
            // after killing it.
            return START_NOT_STICKY;
        }
        started = true;
        // Must be set before startSession, because the session receives the listener there and its
        // updateNotification uses this manager.
        notificationManager = NotificationManagerCompat.from(this);
        startSession(
                (Identity) intent.getParcelableExtra("identity")
                , intent.getBundleExtra("screencast_config"));
        // Runs after startSession so the session exists to supply a notification; if creation
        // failed the service is already stopping and this does nothing.
        startForegroundNotification();
        return START_NOT_STICKY;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void startSession(Identity identity, Bundle config) {
        screencastSession = createSession();
        if (screencastSession != null) {
            screencastSession.onSessionCreate(this, sessionListener, config);
            // A session that has ended before the manager comes (releaseSession) is not told.
            StreamManager.initialize(identity).addOnCompleteListener(task -> {
                if (screencastSession != null) {
                    screencastSession.onStreamManagerInitComplete(task);
                }
            });

            // Notification channels exist only from API 26, and the channel is created here,
            // before onStartCommand posts the foreground notification.
            if (isOreoOrLater()) {
                ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                        screencastSession.getNotificationChannel());
            }
        }
    }

    public void releaseSession() {
        if (screencastSession != null) {
            // Nulling the field makes a second call do nothing, for example onDestroy after
            // destroyService.
            screencastSession.onSessionDestroy();
            screencastSession = null;
        }
    }

    public void startForegroundNotification() {
        if (screencastSession != null) {
            // updateNotification uses the same id, so its notifications replace this one.
            startForeground(
                    55688
                    , screencastSession.getNotification());
        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "ScreencastService onDestroy");
        releaseSession();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(@NonNull Intent intent) {
        throw new AssertionError("Not supported.");
    }

    /**
     * Instantiates the session class named in the application's manifest meta-data.
     */
    public final ScreencastSession createSession() {
        String className = null;
        try {
            // A missing meta-data bundle or key ends in a NullPointerException, caught below along
            // with the lookup and reflection errors.
            className = getApplicationContext().getPackageManager().getApplicationInfo(
                    getApplicationContext().getPackageName()
                    , PackageManager.GET_META_DATA).metaData.getString("io.privobex.android.sdk.streaming.SCREENCAST_SESSION_CLASS_NAME");
            return (ScreencastSession) Class.forName(className).newInstance();
        } catch (NullPointerException | PackageManager.NameNotFoundException
                | ClassNotFoundException | InstantiationException | IllegalAccessException e) {
            Log.e(TAG, "ScreencastService start failed due to screencast session not found, exception:" + e);
            Toast.makeText(this, getResources().getString(R.string.hint_need_screencast_session), Toast.LENGTH_LONG).show();
            // Returning null makes startSession and startForegroundNotification skip all session
            // work.
            stopSelf();
            return null;
        }
    }

    public final ScreencastSession.SessionListener sessionListener = new ScreencastSession.SessionListener() {
        @Override
        public void updateNotification(Notification notification) {
            notificationManager.notify(
                    55688, notification);
        }

        @Override
        public void destroyService() {
            // stopSelf leads to onDestroy, which still calls releaseSession on the session that
            // asked to stop.
            stopSelf();
        }
    };

    public final boolean isOreoOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }
}
