/*
 * Runs LiveEventListener against a local CloudServer whose host replaces every SDK host for each
 * test. The licence check is skipped by building the listener through its private factory
 * continuation. Tests change the live's status on the server and poll LiveData values, task
 * completion and the server's viewer count with short sleeps, because the listener's work crosses
 * the socket, OkHttp threads and the Robolectric main looper. The last test checks the HTTP status
 * mapping in the media Utils directly.
 */
package io.privobex.android.sdk.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.arch.lifecycle.LiveData;
import android.os.Looper;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import io.privobex.android.sdk.authentication.credential.Credential;
import io.privobex.android.sdk.authentication.identity.Identity;
import io.privobex.android.sdk.authentication.internal.Utils;
import io.privobex.cloud.CloudServer;
import io.privobex.cloud.LiveService;

import java.lang.reflect.Constructor;
import java.time.Instant;
import java.util.Objects;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import retrofit2.Response;

/**
 * LiveEventListener, behind the licence check, against the cloud stand-in's live detail and
 * status socket.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveEventListenerTest {

    private CloudServer server;

    @Before
    public void setUp() throws Exception {
        Credential.initialize(RuntimeEnvironment.getApplication(), "app-key", "account-1");
        server = new CloudServer();
        // The override must be set before any Retrofit is built, because createBaseUrl reads it at
        // build time; tearDown clears it so later tests use the named hosts.
        Utils.setHostOverride(server.getHost());
    }

    @After
    public void tearDown() {
        server.close();
        Utils.setHostOverride(null);
    }

    /** What initWithLiveId continues with once Credential.validate() has succeeded. */
    @SuppressWarnings("unchecked")
    private static LiveEventListener create() throws Exception {
        // The private nested class is found by its binary name with "$". It takes an identity and
        // an optional EventListener, here GUEST and none.
        Constructor<?> factory = Class.forName(LiveEventListener.class.getName() + "$LiveEventListenerFactory")
                .getDeclaredConstructor(Identity.class, LiveEventListener.EventListener.class);
        factory.setAccessible(true);
        return ((Continuation<Void, LiveEventListener>) factory.newInstance(Identity.GUEST, null))
                .then(Tasks.<Void>forResult(null));
    }

    private static Exception awaitDone(Task<?> task) throws InterruptedException {
        // Each round idles the main looper, where posted LiveData values and task callbacks run,
        // then sleeps 10 ms, so the wait gives up after roughly five seconds.
        for (int i = 0; i < 500 && !task.isComplete(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("task not done", task.isComplete());
        return task.getException();
    }

    private static <T> void awaitValue(LiveData<T> data, T expected) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Objects.equals lets the wait also target null, as after stop().
            if (Objects.equals(data.getValue(), expected)) {
                return;
            }
            Thread.sleep(10);
        }
        // Reached only on timeout; the assertion then reports the last value seen.
        assertEquals(expected, data.getValue());
    }

    private static void awaitViewers(LiveService.Live live, int viewers) throws InterruptedException {
        // This loop only sleeps between reads, because the viewer count is a server field and does
        // not arrive through LiveData.
        for (int i = 0; i < 500 && live.viewers != viewers; i++) {
            Thread.sleep(10);
        }
        assertEquals(viewers, live.viewers);
    }

    @Test
    public void followsTheLiveStatusSocket() throws Exception {
        LiveService.Live live = server.lives.create("member-1", "Show");
        LiveEventListener listener = create();

        // A null exception on the start task means success, and the state is STARTED once that
        // task is done.
        assertNull(awaitDone(listener.start(live.id)));
        assertEquals(LiveEventListener.STATE_STARTED, listener.getState());
        assertEquals(live.id, listener.getLiveId());
        awaitValue(listener.getBroadcastStateV2(), LiveEventListener.BROADCAST_STATE_WAITING_FOR_STREAM);
        // The expected CCU and hit count of 1 come from this listener's single connection and
        // single start.
        awaitValue(listener.getCCU(), 1);
        awaitValue(listener.getHitCount(), 1);

        server.lives.setStatus(live, "live");
        awaitValue(listener.getBroadcastStateV2(), LiveEventListener.BROADCAST_STATE_STARTED);
        // The server keeps the start time as an ISO string, and the listener reports epoch
        // milliseconds, so Instant.parse converts the string for the comparison.
        awaitValue(listener.getBroadcastStartTimeInMS(), Instant.parse(live.startedAt).toEpochMilli());

        // The end of the broadcast drops the socket: the live loses its viewer.
        server.lives.setStatus(live, "ended");
        awaitValue(listener.getBroadcastStateV2(), LiveEventListener.BROADCAST_STATE_ENDED);
        awaitViewers(live, 0);
        // The end of the broadcast closes the socket but not the listener; only stop() returns it
        // to STATE_IDLE.
        assertEquals(LiveEventListener.STATE_STARTED, listener.getState());

        listener.stop();
        assertEquals(LiveEventListener.STATE_IDLE, listener.getState());
        // stop() clears the stats, so the hit count drops back to null.
        awaitValue(listener.getHitCount(), null);
    }

    @Test
    public void anEndedLiveOpensNoSocket() throws Exception {
        LiveService.Live live = server.lives.create("member-1", "Show");
        server.lives.setStatus(live, "live");
        server.lives.setStatus(live, "ended");
        // hits is set directly on the server's live so the detail response carries a known count
        // of 7.
        live.hits = 7;
        LiveEventListener listener = create();

        assertNull(awaitDone(listener.start(live.id)));
        assertEquals(LiveEventListener.STATE_STARTED, listener.getState());
        awaitValue(listener.getBroadcastStateV2(), LiveEventListener.BROADCAST_STATE_ENDED);
        awaitValue(listener.getBroadcastStartTimeInMS(), Instant.parse(live.startedAt).toEpochMilli());
        awaitValue(listener.getHitCount(), 7);
        // The pause gives any socket connection time to appear before the client list is checked;
        // hits staying at 7 shows this start added no hit.
        Thread.sleep(200);
        assertTrue(server.getSocket().getAllClients().isEmpty());
        assertEquals(7, live.hits);
        listener.stop();
    }

    @Test
    public void refusedStarts() throws Exception {
        LiveEventListener listener = create();
        // An empty id fails with InvalidLiveIdException.
        assertTrue(awaitDone(listener.start("")) instanceof MediaException.InvalidLiveIdException);

        // An unknown live: the stand-in's 404 becomes NotFoundException, and start may be called again.
        assertTrue(awaitDone(listener.start("nope")) instanceof MediaException.NotFoundException);
        assertEquals(LiveEventListener.STATE_IDLE, listener.getState());

        LiveService.Live live = server.lives.create("member-1", "Show");
        Task<Void> first = listener.start(live.id);
        // A second start while the first is still pending is rejected, and the first start still
        // completes normally.
        assertTrue(awaitDone(listener.start(live.id)) instanceof MediaException.RequestRejectedException);
        assertNull(awaitDone(first));
        listener.stop();
    }

    @Test
    public void httpStatusesMapToMediaExceptions() {
        // codes and types are parallel arrays: 423 and 503 share UnavailableException, and 418 is
        // an unlisted status.
        int[] codes = {401, 403, 404, 422, 423, 429, 503, 500, 418};
        Class<?>[] types = {MediaException.UnauthorizedException.class, MediaException.PermissionDeniedException.class,
                MediaException.NotFoundException.class, MediaException.UnprocessableEntityException.class,
                MediaException.UnavailableException.class, MediaException.TooManyRequestException.class,
                MediaException.UnavailableException.class, MediaException.ServerException.class,
                MediaException.InternalException.class};
        for (int i = 0; i < codes.length; i++) {
            Exception e = io.privobex.android.sdk.media.Utils.toException(
                    Response.error(codes[i], ResponseBody.create(MediaType.parse("application/json"), "{}")));
            if (!types[i].isInstance(e)) {
                fail(codes[i] + " gave " + e);
            }
        }
        // A null media type and an empty body are enough here, since only the status code reaches
        // the exception's message.
        assertEquals("HTTP status code: 500", io.privobex.android.sdk.media.Utils.toException(
                Response.error(500, ResponseBody.create(null, ""))).getMessage());
    }
}
