/*
 * Checks the screencast service under Robolectric. StreamManager.initialize asks for the service;
 * the service builds the session class that the test manifest names and hands it itself, a
 * listener and the config bundle. It then runs in the foreground with the session's notification.
 * The listener can repost the notification and stop the service, and destroying the service
 * reaches onSessionDestroy. A manager built through its non-public constructor then prepares a
 * screencast: it fails without a media projection and otherwise takes the given projection, size
 * and density.
 */
package io.privobex.android.sdk.streaming.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import io.privobex.android.sdk.authentication.credential.Credential;
import io.privobex.android.sdk.authentication.identity.Identity;
import io.privobex.android.sdk.streaming.ScreencastStreamConfig;
import io.privobex.android.sdk.streaming.StreamManager;
import io.privobex.android.sdk.streaming.error.PrepareException;
import io.privobex.android.sdk.streaming.proguard.RecordingConfig;
import io.privobex.android.sdk.streaming.screencast.ScreencastSession;

import java.lang.reflect.Constructor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/**
 * The screencast service runs the session that the test app's manifest names
 * (sdk/src/test/AndroidManifest.xml), and a screencast prepares with a media projection.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreencastServiceTest {

    /** The app's session: it records what the service hands it. */
    public static class Session implements ScreencastSession {
        /**
         * Set by every constructor call, since the service builds the session itself through its
         * no-argument constructor and the test needs that instance.
         */
        static Session last;
        Service service;
        SessionListener listener;
        Bundle config;
        Task<StreamManager> initTask;
        boolean destroyed;
        /**
         * Built once, so the test can compare it by identity with the foreground notification.
         */
        final Notification notification;

        public Session() {
            last = this;
            // The channel id matches the one getNotificationChannel returns.
            notification = new Notification.Builder(RuntimeEnvironment.getApplication(), "screencast")
                    .setSmallIcon(android.R.drawable.ic_media_play).build();
        }

        @Override
        public void onSessionCreate(Service service, SessionListener listener, Bundle config) {
            this.service = service;
            this.listener = listener;
            this.config = config;
        }

        @Override
        public void onStreamManagerInitComplete(Task<StreamManager> task) {
            initTask = task;
        }

        @Override
        public NotificationChannel getNotificationChannel() {
            return new NotificationChannel("screencast", "Screencast", NotificationManager.IMPORTANCE_LOW);
        }

        @Override
        public Notification getNotification() {
            return notification;
        }

        @Override
        public void onSessionDestroy() {
            destroyed = true;
        }
    }

    @Test
    public void runsTheManifestsSessionAndPreparesAScreencast() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Credential.initialize(app, "app-key", "account-1");
        Bundle config = new Bundle();
        // A marker value that must come back unchanged in the session's config.
        config.putString("title", "Screencast");
        StreamManager.initialize(new Identity("token-1"), config);
        // initialize only requests the service; Robolectric records the intent, and the test
        // builds and starts the service from it.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(ScreencastService.class.getName(), intent.getComponent().getClassName());

        ServiceController<ScreencastService> controller =
                Robolectric.buildService(ScreencastService.class, intent).create().startCommand(0, 1);
        ScreencastService service = controller.get();
        Session session = Session.last;
        assertSame(session, service.screencastSession);
        assertSame(service, session.service);
        assertEquals("Screencast", session.config.getString("title"));
        assertSame(session.notification, shadowOf(service).getLastForegroundNotification());
        // Running the main looper lets the pending initialization finish and reach
        // onStreamManagerInitComplete.
        shadowOf(Looper.getMainLooper()).idle();
        // The manager comes through the licence check, which refuses here.
        assertTrue(session.initTask.getException() instanceof Credential.UnauthorizedException);

        Notification update = new Notification.Builder(app, "screencast")
                .setSmallIcon(android.R.drawable.ic_media_pause).build();
        // The update is reposted under the id read back below, and the notification manager then
        // holds exactly this object.
        session.listener.updateNotification(update);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertSame(update, shadowOf(notifications).getNotification(55688));
        // destroyService makes the service stop itself; the controller's destroy afterwards is
        // what reaches onSessionDestroy.
        session.listener.destroyService();
        assertTrue(shadowOf(service).isStoppedBySelf());
        controller.destroy();
        assertTrue(session.destroyed);

        // Behind the licence check, the session prepares its screencast.
        Constructor<StreamManager> constructor = StreamManager.class.getDeclaredConstructor(Identity.class);
        constructor.setAccessible(true);
        StreamManager manager = constructor.newInstance(new Identity("token-1"));
        // Without a media projection the config is refused at once: the task has already failed
        // when prepare returns, and the manager stays IDLE.
        Task<Void> refused = manager.prepare(new ScreencastStreamConfig.Builder().build());
        assertTrue(refused.getException() instanceof PrepareException.ScreenCaptureInitFailException);
        assertEquals(StreamManager.STATE_IDLE, manager.getStreamState());

        // A MediaProjection over an interface proxy whose methods do nothing; prepare succeeds
        // with it without the looper running.
        MediaProjection projection = new MediaProjection(app, ReflectionHelpers.createNullProxy(IMediaProjection.class));
        Task<Void> prepared = manager.prepare(new ScreencastStreamConfig.Builder()
                .mediaProjection(projection).videoResolution(640, 360).densityDpi(240).build());
        assertTrue(prepared.isSuccessful());
        assertEquals(StreamManager.STATE_PREPARED, manager.getStreamState());
        // The engine's recording config carries the projection object itself, the 640x360 output
        // size and 240 dpi, and a screencast engine has no camera.
        RecordingConfig settings = manager.streamImpl.engine.config;
        assertSame(projection, settings.getMediaProjection());
        assertEquals(640, settings.getOutputSize().getWidth());
        assertEquals(360, settings.getOutputSize().getHeight());
        assertEquals(240, settings.getDpi());
        assertNull(manager.streamImpl.engine.camera);
    }

    @Test
    public void aSessionEndedBeforeItsManagerIsInitializedHearsNoMore() {
        Application app = RuntimeEnvironment.getApplication();
        Credential.initialize(app, "app-key", "account-1");
        // createIntent builds the service's start intent directly, without starting anything.
        Intent intent = ScreencastService.createIntent(app, new Identity("token-1"), new Bundle());
        ServiceController<ScreencastService> controller =
                Robolectric.buildService(ScreencastService.class, intent).create();
        // Started without running the main looper, so the licence check is still pending.
        controller.get().onStartCommand(intent, 0, 1);
        Session session = Session.last;
        // Destroying before the looper runs ends the session while initialization is still
        // pending.
        controller.destroy();
        // Letting the pending work run afterwards must not reach the destroyed session, so
        // initTask stays null.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(session.destroyed);
        assertNull(session.initTask);
    }
}
