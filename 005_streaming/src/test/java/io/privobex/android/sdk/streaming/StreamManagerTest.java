/*
 * Drives StreamManager end to end on Robolectric. Each test builds a manager through its
 * non-public constructor, prepares a camera preview on a TextureView, and then streams, stops,
 * ends or destroys, asserting the state constant and the engine's fields. Tasks are awaited by
 * pumping the main looper in step with real time, because the manager completes work there and
 * publishing goes to a real RTMP server whose stat page shows what arrives. State shared across a
 * test is the class-wide cloud server and the managers list, whose engines are released after
 * every test.
 */
package io.privobex.android.sdk.streaming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;
import android.view.TextureView;

import com.google.android.gms.tasks.Task;

import io.privobex.android.sdk.authentication.credential.Credential;
import io.privobex.android.sdk.authentication.identity.Identity;
import io.privobex.android.sdk.authentication.internal.Utils;
import io.privobex.android.sdk.streaming.error.PrepareException;
import io.privobex.android.sdk.streaming.error.StreamException;
import io.privobex.android.sdk.streaming.filter.SkinBeautifyFilter;
import io.privobex.android.sdk.streaming.interfaces.EventListener;
import io.privobex.android.sdk.streaming.proguard.CameraEngine;
import io.privobex.android.sdk.streaming.proguard.FilterAdapter;
import io.privobex.cloud.CloudServer;
import io.privobex.cloud.LiveService;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

/**
 * StreamManager, behind the licence check: Robolectric's camera, the cloud stand-in, and the local
 * nginx-rtmp of stubs/nginx-rtmp.conf (which must be running).
 */
@RunWith(RobolectricTestRunner.class)
public class StreamManagerTest {
    /**
     * This is the owner of the lives made in the tests; create(MEMBER) turns it into a member
     * token, and createsALiveEvent checks the new live's ownerId against it.
     */
    private static final String MEMBER = "member-1";

    /**
     * Static, so one server serves the whole class; setUp points the SDK's host at it before every
     * test.
     */
    private static CloudServer cloud;
    /**
     * Every manager made by create is kept here, including second managers made inside a test, so
     * tearDown can release each engine.
     */
    private final List<StreamManager> managers = new ArrayList<>();
    private StreamManager manager;
    private TextureView preview;

    @BeforeClass
    public static void startCloud() throws IOException {
        cloud = new CloudServer();
    }

    @AfterClass
    public static void stopCloud() {
        cloud.close();
    }

    @Before
    public void setUp() throws Exception {
        // Set first, so that requests the SDK makes during this test go to the class's cloud
        // server.
        Utils.setHostOverride(cloud.getHost());
        Credential.initialize(RuntimeEnvironment.getApplication(), "app-key", "account-1");
        // Each test starts from exactly two cameras: id 0 faces back with orientation 90, and id 1
        // faces front with orientation 270. switchCamera later opens id 1.
        ShadowCamera.clearCameraInfo();
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        manager = create(MEMBER);
        // A fresh TextureView has no size and no surface until a test calls layout and the surface
        // listener. That is what lets prepareIsRefusedInAWrongState hold a prepare in
        // STATE_PREPARING.
        preview = new TextureView(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        for (StreamManager created : managers) {
            // This releases every engine still held, so a camera opened in one test is not left
            // open in the next; managers without an engine are skipped.
            if (created.streamImpl.engine != null) {
                created.streamImpl.engine.release();
            }
        }
        // Clears the host override so it does not carry into other test classes.
        Utils.setHostOverride(null);
    }

    @Test
    public void preparesTheCameraPreviewAndControlsTheCamera() throws Exception {
        // Sizing the preview 640x360 before prepare makes the engine's aspect ratio 640/360 ≈
        // 1.778, which is checked below within 0.001.
        preview.layout(0, 0, 640, 360);
        CameraController controller = await(manager.prepare(new StreamConfig.Builder().build(), preview));
        assertEquals(StreamManager.STATE_PREPARED, manager.getStreamState());
        CameraEngine engine = manager.streamImpl.engine;
        assertEquals(640f / 360, engine.config.getAspectRatio(), 0.001f);

        // Handing the preview a surface is what opens the default back camera (id 0) and starts
        // its preview.
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 360);
        Camera back = engine.camera;
        assertTrue(shadowOf(back).isPreviewing());
        assertEquals(StreamConfig.CAMERA_BACK, controller.currentCamera());

        // Listing off and torch as supported modes is what lets toggleFlash set torch on the back
        // camera; the front camera gets no such list.
        shadowOf(back.getParameters()).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        // toggleFlash returns the flash state after the toggle: true with torch on the first call,
        // and false on the second.
        assertTrue(controller.toggleFlash());
        assertTrue(controller.isflashOpening());
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, back.getParameters().getFlashMode());
        assertFalse(controller.toggleFlash());
        assertFalse(controller.isflashOpening());

        // Switching releases the back camera and opens id 1, so engine.camera is a new object that
        // must be read again rather than through back.
        assertTrue(controller.switchCamera());
        assertEquals(StreamConfig.CAMERA_FRONT, controller.currentCamera());
        assertTrue(shadowOf(back).isReleased());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(engine.camera).isPreviewing());
        assertFalse("the front camera has no torch", controller.toggleFlash());
    }

    @Test
    public void prepareIsRefusedInAWrongState() throws Exception {
        // Streaming before any prepare is refused with StreamException's rejection class, which is
        // distinct from PrepareException's.
        Exception e = failure(manager.startStreamingWithStreamKey("key"));
        assertTrue(e instanceof StreamException.RequestRejectedException);

        // A preview without a size keeps the prepare waiting for it.
        Task<CameraController> waiting = manager.prepare(new StreamConfig.Builder().build(), preview);
        // The prepare stays pending because the preview has neither a size nor a surface yet.
        assertEquals(StreamManager.STATE_PREPARING, manager.getStreamState());
        // A second prepare while the first is pending is refused, and the first still completes
        // below.
        e = failure(manager.prepare(new StreamConfig.Builder().build(), preview));
        assertTrue(e instanceof PrepareException.RequestRejectedException);

        // Giving the preview its size and then its surface lets the pending prepare finish.
        preview.layout(0, 0, 320, 240);
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 240);
        await(waiting);
        assertEquals(StreamManager.STATE_PREPARED, manager.getStreamState());

        // With no cameras registered, preparing again from PREPARED fails with
        // CameraInitFailException and drops the manager to IDLE, not back to PREPARED.
        ShadowCamera.clearCameraInfo();
        e = failure(manager.prepare(new StreamConfig.Builder().camera(StreamConfig.CAMERA_FRONT).build(), preview));
        assertTrue(e instanceof PrepareException.CameraInitFailException);
        assertEquals(StreamManager.STATE_IDLE, manager.getStreamState());
    }

    @Test
    public void destroyDuringAPrepareDoesNotWaitOnTheMainThread() throws Exception {
        // The preview has a size but no surface, so this prepare stays in STATE_PREPARING.
        preview.layout(0, 0, 320, 240);
        Task<CameraController> prepared = manager.prepare(new StreamConfig.Builder().build(), preview);
        assertEquals(StreamManager.STATE_PREPARING, manager.getStreamState());
        // A wait returns at once on a set interrupt flag and clears it; on the main thread it
        // would never be woken, as the prepare completes there.
        Thread.currentThread().interrupt();
        Task<Void> destroyed = manager.destroy();
        // Clearing the flag here also keeps it from leaking into later code on this thread.
        assertTrue("destroy waited on the main thread", Thread.interrupted());
        // Both tasks complete as the looper runs, and the manager ends IDLE rather than PREPARED.
        await(prepared);
        await(destroyed);
        assertEquals(StreamManager.STATE_IDLE, manager.getStreamState());
    }

    @Test
    public void aForcedStopBeforeAnyPrepareCompletes() throws Exception {
        // A forced stop with no prepare ever made still completes successfully and leaves
        // STATE_IDLE.
        await(manager.streamImpl.stop(true));
        assertEquals(StreamManager.STATE_IDLE, manager.getStreamState());
    }

    @Test
    public void createsALiveEvent() throws Exception {
        LiveEventConfig config = new LiveEventConfig.Builder().title("My live").synopsis("a live").build();
        // The returned id keys the cloud's live map, and the owner, title and synopsis that were
        // sent are checked through it.
        String id = await(manager.createLiveEvent(config));
        LiveService.Live live = cloud.lives.get(id);
        assertEquals(MEMBER, live.ownerId);
        assertEquals("My live", live.title);
        assertEquals("a live", live.synopsis);

        // A manager built with the guest identity, via create(null), is refused with
        // UnauthorizedException.
        Exception e = failure(create(null).createLiveEvent(config));
        assertTrue(e instanceof StreamException.UnauthorizedException);
    }

    @Test
    public void streamsToALiveEventById() throws Exception {
        // Prepares at 320x240 and 20 fps, the values that the stat check below expects to see
        // published.
        prepare(320, 240);
        final List<StreamStatsReport> reports = new CopyOnWriteArrayList<>();
        manager.addEventListener(new EventListener() {
            @Override
            public void onStreamStatsReportUpdate(StreamStatsReport report) {
                reports.add(report);
            }

            @Override
            public void onError(Exception e, String message) {
            }
        });
        // A 200 ms period gives many reports within waitUntil's time limit.
        manager.setStreamStatsReportUpdatePeriod(200);
        // The live is made directly in the cloud for MEMBER, so the test knows its stream key.
        final LiveService.Live live = cloud.lives.create(MEMBER, "by id");

        await(manager.startStreamingWithLiveId(live.id));
        assertEquals(StreamManager.STATE_STREAMING, manager.getStreamState());
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // This matches only once the RTMP server lists the stream under the live's key
                // with the prepared size and frame rate.
                return published(live.streamKey).contains("<width>320</width><height>240</height><frame_rate>20</frame_rate>");
            }
        });
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Only the newest report is checked, since earlier ones may carry zero rates.
                StreamStatsReport last = reports.isEmpty() ? null : reports.get(reports.size() - 1);
                return last != null && last.getBitrate() > 0 && last.getFps() > 0;
            }
        });
        // The manager's own latest report agrees that the bitrate is above zero.
        assertTrue(manager.getStreamStatsReport().getBitrate() > 0);
    }

    @Test
    public void publishingIsRefusedForAnotherMembersOrAnEndedLive() throws Exception {
        prepare(320, 240);
        // A live owned by member-2 is not reachable by this member: publishing to it is NotFound,
        // and ending it is an internal error that leaves it waiting.
        LiveService.Live others = cloud.lives.create("member-2", "not mine");
        Exception e = failure(manager.startStreamingWithLiveId(others.id));
        assertTrue(e instanceof StreamException.NotFoundException);
        // A refused start keeps the manager PREPARED, so it can still stream later.
        assertEquals(StreamManager.STATE_PREPARED, manager.getStreamState());
        e = failure(manager.endLiveEvent(others.id));
        assertTrue(e instanceof StreamException.InternalException);
        assertEquals("waiting", others.status);

        // Ending a live the member owns sets its status to ended, and streaming to it afterwards
        // is also NotFound.
        LiveService.Live mine = cloud.lives.create(MEMBER, "ended");
        await(manager.endLiveEvent(mine.id));
        assertEquals("ended", mine.status);
        e = failure(manager.startStreamingWithLiveId(mine.id));
        assertTrue(e instanceof StreamException.NotFoundException);
        assertEquals(StreamManager.STATE_PREPARED, manager.getStreamState());
        // After the refused starts, no process is left on the engine.
        assertNull(manager.streamImpl.engine.process);
    }

    @Test
    public void streamsWithAStreamKeyThatASecondPublisherCannotTake() throws Exception {
        prepare(320, 240);
        // The key is unique per run, so no entry left on the server from another run can match it.
        final String key = "key-" + System.nanoTime();
        await(manager.startStreamingWithStreamKey(key));
        assertEquals(StreamManager.STATE_STREAMING, manager.getStreamState());
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return published(key).contains("<width>320</width>");
            }
        });

        // A second manager for the same member is refused the key in use with
        // StreamOccupiedException and stays PREPARED, while the first keeps streaming.
        StreamManager second = create(MEMBER);
        await(second.prepare(new StreamConfig.Builder().videoResolution(160, 120).build(), preview));
        Exception e = failure(second.startStreamingWithStreamKey(key));
        assertTrue(String.valueOf(e), e instanceof StreamException.StreamOccupiedException);
        assertEquals(StreamManager.STATE_PREPARED, second.getStreamState());
        assertEquals(StreamManager.STATE_STREAMING, manager.getStreamState());
    }

    @Test
    public void stopsEndsTheLiveAndDestroys() throws Exception {
        prepare(320, 240);
        final LiveService.Live live = cloud.lives.create(MEMBER, "to stop");
        await(manager.startStreamingWithLiveId(live.id));
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return !published(live.streamKey).isEmpty();
            }
        });

        // Stopping returns the manager to PREPARED with no process, and the stream then disappears
        // from the server's stat page.
        await(manager.stopStreaming());
        assertEquals(StreamManager.STATE_PREPARED, manager.getStreamState());
        assertNull(manager.streamImpl.engine.process);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return published(live.streamKey).isEmpty();
            }
        });

        // The live can still be ended after its stream has stopped.
        await(manager.endLiveEvent(live.id));
        assertEquals("ended", live.status);

        // Read before destroy, because the test then checks that this very camera was released.
        Camera camera = manager.streamImpl.engine.camera;
        await(manager.destroy());
        assertEquals(StreamManager.STATE_IDLE, manager.getStreamState());
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void setsAFilterAndMutesTheAudio() throws Exception {
        // The filter's shader sources must declare exactly these attribute and uniform names,
        // checked as text.
        SkinBeautifyFilter filter = new SkinBeautifyFilter(0.5f, 0.5f);
        for (String name : new String[] {"position", "inputTextureCoordinate"}) {
            assertTrue(name, filter.vertexShaderSource.contains("attribute vec4 " + name + ";"));
        }
        for (String name : new String[] {"sampler2D inputImageTexture", "vec4 params", "float brightness", "vec2 singleStepOffset"}) {
            assertTrue(name, filter.fragmentShaderSource.contains("uniform " + name + ";"));
        }
        // setFilter returns false while there is no prepared engine to take the filter.
        assertFalse(manager.setFilter(filter));

        prepare(320, 240);
        assertTrue(manager.setFilter(filter));
        CameraEngine engine = manager.streamImpl.engine;
        // The engine holds the filter wrapped in a FilterAdapter whose baseImageFilter is the same
        // object.
        assertSame(filter, ((FilterAdapter<?>) engine.filter).baseImageFilter);
        // null clears the filter and still returns true.
        assertTrue(manager.setFilter(null));
        assertNull(engine.filter);

        // Muting installs an audio processor that zeroes each buffer in place, so {1, 2, 3, 4}
        // becomes four zeros.
        manager.setAudioEnabled(false);
        assertFalse(manager.isAudioEnabled());
        byte[] samples = {1, 2, 3, 4};
        engine.audioProcessor.process(samples, new byte[4], 0, 0);
        assertEquals("[0, 0, 0, 0]", Arrays.toString(samples));
        // Unmuting removes the processor entirely rather than leaving a pass-through one.
        manager.setAudioEnabled(true);
        assertTrue(manager.isAudioEnabled());
        assertNull(engine.audioProcessor);
    }

    private void prepare(int width, int height) throws Exception {
        // The resolution is set explicitly; these prepares complete without the preview being laid
        // out, whereas the default-config prepare in prepareIsRefusedInAWrongState waits for a
        // size.
        await(manager.prepare(new StreamConfig.Builder().videoResolution(width, height).fps(20).build(), preview));
    }

    private StreamManager create(String member) throws Exception {
        // The Identity constructor is not accessible here, so reflection builds managers without
        // going through the static initialize path.
        Constructor<StreamManager> constructor = StreamManager.class.getDeclaredConstructor(Identity.class);
        constructor.setAccessible(true);
        StreamManager created = constructor.newInstance(
                member == null ? Identity.GUEST : new Identity(CloudServer.memberToken(member)));
        managers.add(created);
        return created;
    }

    private static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }

    /** The stream's entry on nginx-rtmp's stat page, or "" while nothing publishes it. */
    static String published(String name) throws IOException {
        // Reads the RTMP server's statistics XML over HTTP; the server must already be running.
        try (InputStream in = new URL("http://127.0.0.1:8088/stat").openStream()) {
            // Removing line breaks lets one pattern span an entry. The name is quoted so that
            // regex characters in a key match literally, and the lazy .*? stops at the first
            // closing stream tag, taking only that stream's entry.
            String stat = new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("[\r\n]", "");
            Matcher stream = Pattern.compile("<stream><name>" + Pattern.quote(name) + "</name>.*?</stream>").matcher(stat);
            return stream.find() ? stream.group() : "";
        }
    }

    /**
     * Waits for completion, then rethrows the task's exception, so a failed task fails the test
     * with its own cause.
     */
    static <T> T await(Task<T> task) throws Exception {
        waitUntil(task::isComplete);
        if (!task.isSuccessful()) {
            throw task.getException();
        }
        return task.getResult();
    }

    /**
     * Asserts that the task failed and returns its exception for type checks.
     */
    static Exception failure(Task<?> task) throws Exception {
        waitUntil(task::isComplete);
        assertFalse(task.isSuccessful());
        return task.getException();
    }

    /** Runs the main looper, its clock kept with the wall clock, until the condition holds (15 s at most). */
    static void waitUntil(Callable<Boolean> condition) throws Exception {
        // 600 rounds of 25 ms give the 15 s limit. idleFor runs looper tasks due within each 25
        // ms, and the sleep lets work on other threads progress meanwhile.
        for (int i = 0; i < 600 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            Thread.sleep(25);
        }
        // The condition is checked once more after the loop, so running out of time fails with an
        // assertion.
        assertTrue(condition.call());
    }
}
