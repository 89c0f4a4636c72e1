/*
 * Coordinates a capture engine, the live-event HTTP API and publishing with retries, exposing each
 * operation as a Play Services Task. prepare or prepareScreencast configure the engine. joinLive,
 * publish and publishToStreamKey then reach startPublishing, where retryOrFail creates a fresh
 * startSource for each attempt and the retry controller runs RetryAction to restart the engine.
 * StreamEventHandler completes startSource and stopSource from engine callbacks, and stop and
 * release go through prepareStop. State, liveId, stopping and both task sources are plain fields
 * shared with those helper classes, and the Handler runs stats polling and listener dispatch on
 * the looper of the thread that built the manager.
 */
package io.privobex.android.sdk.streaming.proguard;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.ikala.android.controller.RetryDelayController;
import com.ikala.android.httptask.CallManager;
import com.ikala.android.httptask.error.HttpTaskError;
import com.squareup.moshi.JsonDataException;
import com.squareup.moshi.Moshi;

import io.privobex.android.sdk.authentication.credential.Credential;
import io.privobex.android.sdk.authentication.identity.Identity;
import io.privobex.android.sdk.authentication.internal.Utils;
import io.privobex.android.sdk.streaming.BaseImageFilter;
import io.privobex.android.sdk.streaming.CameraController;
import io.privobex.android.sdk.streaming.LiveEventConfig;
import io.privobex.android.sdk.streaming.ScreencastStreamConfig;
import io.privobex.android.sdk.streaming.StreamConfig;
import io.privobex.android.sdk.streaming.StreamManager;
import io.privobex.android.sdk.streaming.StreamStatsReport;
import io.privobex.android.sdk.streaming.error.PrepareException;
import io.privobex.android.sdk.streaming.error.StreamException;
import io.privobex.android.sdk.streaming.http.StreamEndPoint;
import io.privobex.android.sdk.streaming.interfaces.EventListener;
import io.privobex.android.sdk.streaming.internal.LiveEventStatus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.ResponseBody;

import okio.ByteString;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

import static io.privobex.android.sdk.streaming.StreamManager.STATE_CONNECTING;
import static io.privobex.android.sdk.streaming.StreamManager.STATE_DISCONNECTING;
import static io.privobex.android.sdk.streaming.StreamManager.STATE_IDLE;
import static io.privobex.android.sdk.streaming.StreamManager.STATE_PREPARED;
import static io.privobex.android.sdk.streaming.StreamManager.STATE_PREPARING;
import static io.privobex.android.sdk.streaming.StreamManager.STATE_STREAMING;

/**
 * Drives the streaming lifecycle: IDLE → PREPARING → PREPARED → CONNECTING → STREAMING, with
 * DISCONNECTING as the stopping state. A stop or a failed publish brings state back to PREPARED.
 */
public class StreamManagerImpl {
    public static final String TAG = "d";
    /**
     * Default for pollIntervalMs: statusTask waits this many milliseconds between stats reports.
     */
    private static final int DEFAULT_POLLING_INTERVAL_RUNNING = 1000; // ms

    /**
     * release() off the main thread waits on this monitor while a prepare is running; every
     * prepare task notifies it when it completes.
     */
    public final Object lock = new Object();

    /**
     * Passed to the createLive and fetchLiveWithOwner callbacks and cancelled in stop();
     * endLiveEvent's callback is given null instead.
     */
    public final CallManager callManager = new CallManager();
    /**
     * Created lazily by the first addEventListener; until then both dispatch methods return
     * without posting anything.
     */
    public List<EventListener> listeners;

    public int pollIntervalMs = DEFAULT_POLLING_INTERVAL_RUNNING;
    /**
     * new Handler() binds to the looper of the constructing thread, which must have one;
     * statusTask, dispatchStats and dispatchError all run there.
     */
    public Handler handler = new Handler();
    /**
     * Id of the live being published: set by publishLive, read when a connect resolves
     * startSource, and cleared by StreamErrorListener after a stream failure.
     */
    public String liveId;
    @StreamManager.StreamState
    public int state;

    public StreamEndPoint endPoint;
    public CameraEngine engine;
    /**
     * The TextureView given to the last prepare; its surface listener is detached when the engine
     * is re-prepared or released.
     */
    public TextureView preview;
    /**
     * Replaced by retryOrFail for every attempt; completed by StreamEventHandler or RetryAction,
     * whichever reports first, since both use trySet.
     */
    public TaskCompletionSource<String> startSource;
    /**
     * Non-null after the first prepareStop; a task that is not yet complete means a stop is still
     * in progress.
     */
    public TaskCompletionSource<Void> stopSource;
    /**
     * Gates and schedules publish attempts; configured in setupRetry.
     */
    public RetryDelayController retryController;

    /**
     * Non-null only while audio is muted; it is the engine's audio processor during that time.
     */
    public BufferClearer muter;
    /**
     * Supplies the token that joinLive checks against the live owner, and the guest check for the
     * live-event calls.
     */
    public Identity identity;

    /**
     * Set by stop() and onException, cleared by startPublishing; while true, RetryAction and error
     * callbacks fail the start with InterruptedException instead of continuing.
     */
    public boolean stopping;

    /**
     * First posted by StreamEventHandler on a successful connect; it reschedules itself every
     * pollIntervalMs while STREAMING or DISCONNECTING and stops on any other state.
     */
    public Runnable statusTask = new Runnable() {
        @Override
        public void run() {
            // dispatchStats posts a further runnable, so the report is built on a later pass of
            // the looper, not inside this run.
            dispatchStats(listeners);
            // Dropping any queued copy first means a second post, for example after a reconnect,
            // does not double the polling rate.
            handler.removeCallbacks(this);
            // keep polling while streaming or stopping
            if (state == StreamManager.STATE_STREAMING ||
                    state == STATE_DISCONNECTING) {
                handler.postDelayed(this, pollIntervalMs);
            }
        }
    };

    /**
     * Installed on the preview by attachPreview; forwards surface events to whatever engine is
     * current, and does nothing after release has cleared it.
     */
    public TextureView.SurfaceTextureListener surfaceListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            if (engine != null) {
                engine.onSurfaceAvailable(surface, width, height);
            }
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            if (engine != null) {
                engine.onSurfaceSizeChanged(width, height);
            }
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            // Returning false leaves the SurfaceTexture for the engine to release; with no engine,
            // true lets the TextureView release it itself.
            if (engine != null) {
                engine.releaseSurface(true);
                return false;
            }
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) { }
    };


    /**
     * Handed to the engine in openCamera and openScreencast; connect results, failures and stop
     * progress reach the manager through it.
     */
    public ErrorListener callback = new StreamEventHandler(this);

    /**
     * A null identity is rejected; otherwise the manager starts IDLE with its HTTP endpoint and
     * retry controller already built.
     */
    public StreamManagerImpl(Identity identity) {
        if (identity != null) {
            state = StreamManager.STATE_IDLE;
            this.identity = identity;
            endPoint = createEndPoint(identity);
            setupRetry();
        } else {
            throw new IllegalArgumentException("Identity shouldn't be null.");
        }
    }

    /**
     * Example: server "a/b" and key "k" give "a/b/k"; no slash is trimmed, so a server ending in
     * "/" yields a double slash.
     */
    public static String joinUrl(String server, String key) {
        return String.format("%s/%s", server, key);
    }

    /**
     * Configures the engine, routes its callbacks to callback, attaches the preview and completes
     * source with a controller; an exception from any of these steps returns state to IDLE and
     * fails source.
     */
    public final void openCamera(final RecordingConfig settings, final TextureView preview, final TaskCompletionSource<CameraController> source) {
        try {
            engine.configure(settings);
            engine.setErrorListener(callback);
            // Runs after configure, so a surface that already exists is handed to an engine that
            // has its settings.
            attachPreview(preview);
            state = StreamManager.STATE_PREPARED;
            source.setResult(createCameraController(engine));
        } catch (Exception e) {
            state = StreamManager.STATE_IDLE;
            source.setException(e);
        }
    }

    /**
     * Same steps as openCamera but with no preview to attach; source completes with null.
     */
    public final void openScreencast(final RecordingConfig settings, final TaskCompletionSource<Void> source) {
        try {
            engine.configure(settings);
            engine.setErrorListener(callback);
            state = StreamManager.STATE_PREPARED;
            source.setResult(null);
        } catch (Exception e) {
            state = StreamManager.STATE_IDLE;
            source.setException(e);
        }
    }

    /**
     * Wraps the engine for the controller. currentCamera returns the engine's current camera
     * index.
     */
    public final CameraController createCameraController(final CameraEngine engine) {
        return new CameraController(new CameraInterface() {
            @Override
            public int currentCamera() {
                return engine.currentCamera();
            }

            @Override
            public boolean isFlashOn() {
                return engine.isActive();
            }

            @Override
            public boolean switchCamera() {
                // Retries engine.switchCamera while it fails, giving up only when a failed attempt
                // leaves the index unchanged; the result is true only when the index actually
                // moved.
                int oldCamera = currentCamera();
                while (!engine.switchCamera()) {
                    if (currentCamera() == oldCamera) {
                        return false;
                    }
                }
                return oldCamera != currentCamera();
            }

            @Override
            public boolean toggleFlash() {
                return engine.isPaused();
            }
        });
    }

    /**
     * Installs surfaceListener for later surface events and, when the texture already exists with
     * a non-zero size, passes it to the engine at once, because the available callback does not
     * fire again for an existing surface.
     */
    public final void attachPreview(TextureView preview) {
        preview.setSurfaceTextureListener(surfaceListener);
        if (preview.getSurfaceTexture() != null &&
                preview.getWidth() > 0 && preview.getHeight() > 0) {
            engine.onSurfaceAvailable(preview.getSurfaceTexture(), preview.getWidth(), preview.getHeight());
        }
    }

    /**
     * Resolves once the view has a non-zero size or its surface becomes available. The temporary
     * listener is removed on both paths, which is why prepare installs surfaceListener afterwards
     * through openCamera.
     */
    public final Task<Void> waitForSurface(final TextureView view) {
        final TaskCompletionSource<Void> surfaceSource = new TaskCompletionSource<>();
        view.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                view.setSurfaceTextureListener(null);
                surfaceSource.trySetResult(null);
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) { }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) { }
        });
        // Checked after the listener is installed, so a view that is already laid out resolves at
        // once and a view laid out later resolves through the callback.
        if (view.getWidth() > 0 && view.getHeight() > 0) {
            view.setSurfaceTextureListener(null);
            surfaceSource.trySetResult(null);
        }
        return surfaceSource.getTask();
    }

    /**
     * Resolves with the new live id. HTTP errors go through toStreamException. Transport failure
     * id CANCELLED becomes InterruptedException, UNPARSEABLE becomes InternalException, and
     * anything else becomes NetworkException.
     */
    public final Task<String> createLive(StreamEndPoint.CreateLiveRequest param) {
        final TaskCompletionSource<String> source = new TaskCompletionSource<>();
        Call<StreamEndPoint.LiveResponse> call = endPoint.createLive(param);
        call.enqueue(new CallManager.Callback<StreamEndPoint.LiveResponse>(callManager, call, null) {
            @Override
            public void onResponse(Call<StreamEndPoint.LiveResponse> call, retrofit2.Response<StreamEndPoint.LiveResponse> response) {
                super.onResponse(call, response);
                // A 2xx response with an empty body also goes to toStreamException, which maps a
                // 2xx code to InternalException.
                if (response.isSuccessful() && response.body() != null) {
                    source.setResult(response.body().id);
                } else {
                    source.setException(toStreamException(response));
                }
            }

            @Override
            public void onFailure(Call<StreamEndPoint.LiveResponse> call, Throwable t) {
                super.onFailure(call, t);
                switch (HttpTaskError.getThrowableMappingId(call, t)) {
                    case HttpTaskError.CANCELLED:
                        source.setException(new StreamException.InterruptedException());
                        break;
                    case HttpTaskError.UNPARSEABLE:
                        source.setException(new StreamException.InternalException(t));
                        break;
                    default:
                        source.setException(new StreamException.NetworkException(t));
                }
            }
        });
        return source.getTask();
    }

    /**
     * Same failure mapping as createLive, but resolves with the whole LiveResponse, owner and
     * status included, for joinLive's ownership check; the app key is sent with the id.
     */
    public final Task<StreamEndPoint.LiveResponse> fetchLiveWithOwner(StreamEndPoint endpoint, String id) {
        Call<StreamEndPoint.LiveResponse> call = endpoint.getLiveWithOwner(id, Credential.getKey());
        final TaskCompletionSource<StreamEndPoint.LiveResponse> source = new TaskCompletionSource<>();
        call.enqueue(new CallManager.Callback<StreamEndPoint.LiveResponse>(callManager, call, null) {
            @Override
            public void onResponse(Call<StreamEndPoint.LiveResponse> call, retrofit2.Response<StreamEndPoint.LiveResponse> response) {
                super.onResponse(call, response);
                if (response.isSuccessful() && response.body() != null) {
                    source.setResult(response.body());
                } else {
                    source.setException(toStreamException(response));
                }
            }

            @Override
            public void onFailure(Call<StreamEndPoint.LiveResponse> call, Throwable t) {
                super.onFailure(call, t);
                switch (HttpTaskError.getThrowableMappingId(call, t)) {
                    case HttpTaskError.CANCELLED:
                        source.setException(new StreamException.InterruptedException());
                        break;
                    case HttpTaskError.UNPARSEABLE:
                        source.setException(new StreamException.InternalException(t));
                        break;
                    default:
                        source.setException(new StreamException.NetworkException(t));
                }
            }
        });
        return source.getTask();
    }

    /**
     * Sets the target URL, resets the retry controller and starts the first attempt immediately;
     * the returned task ends with the live id or with the error that ended the retries.
     */
    public final Task<String> startPublishing(String url) {
        TaskCompletionSource<String> source = new TaskCompletionSource<>();
        engine.setUrl(url);
        // Must be cleared before the first attempt, or RetryAction would see the earlier stop and
        // fail the attempt at once as interrupted.
        stopping = false;
        retryController.stop();
        retryOrFail(source, null, true);
        return source.getTask();
    }

    /**
     * Each attempt gets its own startSource whose outcome either resolves the caller's source or
     * leads to the next attempt. When the controller allows no more retries, the engine is stopped
     * and source fails with the last error.
     */
    public final void retryOrFail(final TaskCompletionSource<String> source, final Exception e, boolean immediate) {
        if (!retryController.canRetry()) {
            stopThenFail(source, e);
            return;
        }
        // Replaced before the controller fires, so RetryAction and StreamEventHandler complete
        // this attempt's source rather than an earlier one.
        startSource = new TaskCompletionSource<>();
        startSource.getTask().addOnSuccessListener(new OnSuccessListener<String>() {
            @Override
            public void onSuccess(String liveId) {
                source.setResult(liveId);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception inner) {
                // A non-retryable error skips any remaining attempts and stops the engine before
                // failing the caller.
                if (isRetryable(inner)) {
                    retryOrFail(source, inner, false);
                } else {
                    stopThenFail(source, inner);
                }
            }
        });
        // The first attempt runs without delay; later ones wait for the controller's backoff.
        if (immediate) {
            retryController.retryImmediately();
        } else {
            retryController.retry();
        }
    }

    /**
     * Each scheduled attempt runs RetryAction, which stops and restarts the engine; exponential
     * backoff spaces the attempts, and setMaxCount(2) bounds how many run.
     */
    public final void setupRetry() {
        retryController = new RetryDelayController(new RetryAction(this));
        retryController.enableExponentialBackoff(true);
        retryController.setMaxCount(2);
    }

    /**
     * Only one stop may be pending. A second non-forced request is rejected; a forced one
     * interrupts the old task. With no engine, or when stopStreaming returns false, the task
     * completes at once; otherwise StreamEventHandler completes stopSource from onError or
     * onProgress.
     */
    public final Task<Void> prepareStop(boolean force) {
        if (stopSource != null && !stopSource.getTask().isComplete()) {
            if (!force) {
                return Tasks.forException(new IllegalStateException());
            } else {
                stopSource.trySetException(new StreamException.InterruptedException());
            }
        }
        // A new source is made for every call; a completed earlier one is simply replaced.
        stopSource = new TaskCompletionSource<>();
        if (engine == null || !engine.stopStreaming()) {
            stopSource.setResult(null);
        }
        return stopSource.getTask();
    }

    /**
     * Posts to the handler, so the report is built and delivered on its looper. A missing or empty
     * list sends nothing, and so does a null report, which getStatsReport returns in IDLE or
     * without an engine.
     */
    public final void dispatchStats(final List<EventListener> listeners) {
        if (listeners == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!listeners.isEmpty()) {
                    StreamStatsReport report = getStatsReport();
                    if (report == null) {
                        return;
                    }
                    for (EventListener listener : listeners) {
                        listener.onStreamStatsReportUpdate(report);
                    }
                }
            }
        });
    }

    /**
     * The completion listener runs whether the stop succeeds or fails, including the immediate
     * failure of prepareStop while another stop is pending, so state always returns to PREPARED
     * before source fails with e.
     */
    public final void stopThenFail(final TaskCompletionSource<String> source, final Exception e) {
        prepareStop(false).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                state = StreamManager.STATE_PREPARED;
                source.setException(e);
            }
        });
    }

    /**
     * Delivers e and the live id to each listener on the handler's looper; it does nothing while
     * no listener has ever been added.
     */
    public final void dispatchError(final List<EventListener> listeners, final Exception e, final String id) {
        if (listeners == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (EventListener listener : listeners) {
                    listener.onError(e, id);
                }
            }
        });
    }

    /**
     * An OkHttp interceptor adds the app key header to every request; Credential.getKey() is read
     * per request, so the current key is sent.
     */
    public final StreamEndPoint createEndPoint(Identity identity) {
        Interceptor[] interceptors = new Interceptor[] {
                new Interceptor() {
                    @Override
                    public okhttp3.Response intercept(Chain chain) throws IOException {
                        Request request = chain.request();
                        request = request.newBuilder().addHeader("X-App-Token", Credential.getKey()).build();
                        return chain.proceed(request);
                    }
                }
        };
        return Utils.createMemberRetrofit("app.streaming.example",
                "app.streaming.example", identity, interceptors).create(StreamEndPoint.class);
    }

    /**
     * Builds camera settings from the stream config; a null max bitrate becomes 0. Orientation is
     * computed for both cameras, but a lookup failure propagates only for the camera the config
     * selects, so a device with only a back camera can still use it.
     */
    public final RecordingConfig createCameraSettings(Context context, StreamConfig config) throws Exception {
        RecordingConfig settings = RecordingConfig.createDefault();
        settings.setCamera(config.getCamera());
        settings.setMaxVideoHeight(config.getMaxVideoHeight());
        settings.setMirrored(config.getFrontCameraFlipHorizontally());
        settings.setBitrate(
                config.getMaxBitrate() != null ? config.getMaxBitrate() : 0);
        try {
            settings.setFrontCameraOrientation(computeOrientation(context, getCameraInfo(Camera.CameraInfo.CAMERA_FACING_FRONT)));
        } catch (Exception e) {
            if (config.getCamera() == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                throw e;
            }
        }
        try {
            settings.setBackCameraOrientation(computeOrientation(context, getCameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK)));
        } catch (Exception e) {
            if (config.getCamera() == Camera.CameraInfo.CAMERA_FACING_BACK) {
                throw e;
            }
        }
        settings.setFps(config.getFps());
        return settings;
    }

    /**
     * Requires a media projection; output size and density come straight from the config, with no
     * check on their values.
     */
    public final RecordingConfig createScreencastSettings(ScreencastStreamConfig config) throws Exception {
        if (config.getMediaProjection() != null) {
            RecordingConfig settings = RecordingConfig.createDefault();
            settings.setOutputSize(new VideoSize(config.getOutputWidth(), config.getOutputHeight()));
            settings.setMediaProjection(config.getMediaProjection());
            settings.setDpi(config.getDensityDpi());
            return settings;
        } else {
            throw new RuntimeException("Invalid media projection for screencast");
        }
    }

    /**
     * Scans camera ids in order and returns the first with the requested facing, refilling a
     * single CameraInfo; throws when none matches, including on a device with no cameras.
     */
    public final Camera.CameraInfo getCameraInfo(int facing) throws Exception {
        Camera.CameraInfo result = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, result);
            if (result.facing == facing) {
                return result;
            }
        }
        throw new RuntimeException("No camera facing " + facing);
    }

    /**
     * Combines the sensor orientation with the display rotation and maps the result to a flag.
     * Example: a back camera with orientation 90 on a display at ROTATION_90 gives (90 - 90 + 360)
     * % 360 = 0, flag 1 << 4; a front camera with orientation 270 at ROTATION_0 gives 270, then
     * (360 - 270) % 360 = 90, flag 1 << 5.
     */
    public final int computeOrientation(Context context, Camera.CameraInfo info) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int rot = wm.getDefaultDisplay().getRotation();
        // Stays 0 for any rotation value outside the four Surface constants.
        int degrees = 0;
        switch (rot) {
            case Surface.ROTATION_0:    degrees = 0;    break;
            case Surface.ROTATION_90:   degrees = 90;   break;
            case Surface.ROTATION_180:  degrees = 180;  break;
            case Surface.ROTATION_270:  degrees = 270;  break;
        }
        int rotation;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            rotation = (info.orientation + degrees) % 360;
            rotation = (360 - rotation) % 360;  // mirror only in front camera
        } else {
            rotation = (info.orientation - degrees + 360) % 360;
        }
        return rotationToFlag(rotation);
    }

    /**
     * Maps 0, 90, 180 and 270 to 1 << 4 through 1 << 7 (16, 32, 64, 128); any other value falls
     * back to the 0-degree flag.
     */
    public final int rotationToFlag(int rotation) {
        switch (rotation) {
            case 0:
                return 1 << 4;
            case 90:
                return 1 << 5;
            case 180:
                return 1 << 6;
            case 270:
                return 1 << 7;
        }
        return 1 << 4;
    }

    /**
     * Maps an HTTP error status to a StreamException. 403 and 409 carry the parsed error field,
     * and 5xx codes keep their number, so 503 gives ServerException(503). Any code not handled by
     * a case, including a 2xx passed in, gives InternalException.
     */
    public final Exception toStreamException(Response response) {
        switch (response.code()) {
            case 400:
                return new StreamException.RequestRejectedException(new IllegalArgumentException());
            case 401:
                return new StreamException.UnauthorizedException();
            case 403:
            case 409:
                StreamEndPoint.ErrorResponse error403 = parseErrorBody(response.errorBody());
                return new StreamException.InternalException(error403.error);
            case 404:
                // 404 means Live not found.
                return new StreamException.NotFoundException();
            case 422:
                // 422 means live count limited or request params rejected.
                StreamEndPoint.ErrorResponse error = parseErrorBody(response.errorBody());
                if (error != null && !TextUtils.isEmpty(error.parseLiveId())) {
                    return new StreamException.LiveCountLimitException(error.parseLiveId());
                } else {
                    return new StreamException.RequestRejectedException(new IllegalArgumentException());
                }
            case 423:
                return new StreamException.UnavailableException();
            default:
                if (response.code() >= 500 && response.code() < 600) {
                    return new StreamException.ServerException(response.code());
                } else {
                    return new StreamException.InternalException();
                }
        }
    }

    /**
     * Parses a clone of the body's buffer, leaving the original buffer unread; a read error or a
     * JSON shape mismatch yields an empty ErrorResponse rather than an exception.
     */
    public final StreamEndPoint.ErrorResponse parseErrorBody(ResponseBody source) {
        Moshi moshi = new Moshi.Builder().build();
        try {
            return moshi.adapter(StreamEndPoint.ErrorResponse.class).fromJson(source.source().buffer().clone());
        } catch (IOException | JsonDataException e) {
            e.printStackTrace();
        }
        return new StreamEndPoint.ErrorResponse();
    }

    /**
     * Only InterruptedException and EventExpiredException end the retry loop; a PublishException
     * or NetworkException, for example, returns true.
     */
    public final boolean isRetryable(Exception exception) {
        return !(exception instanceof StreamException.InterruptedException) &&
                !(exception instanceof StreamException.EventExpiredException);
    }

    /**
     * Takes the second dot-separated segment of the token, decodes it from base64 as UTF-8 JSON
     * and returns its member_id; a JSON error, including a missing member_id, gives null, which
     * joinLive treats as unauthorized.
     */
    public final String parseMemberId(String accessToken) {
        String encoded = accessToken.split("\\.")[1];
        try {
            String content = ByteString.decodeBase64(encoded).utf8();
            JSONObject json = new JSONObject(content);
            return json.getString("member_id");
        } catch (JSONException e) {}
        return null;
    }

    @StreamManager.StreamState
    public int getState() {
        return state;
    }

    /**
     * Accepted only in IDLE or PREPARED with a non-null preview. An existing engine is released
     * and reused, and its old preview is detached. With an explicit output size the camera opens
     * at once; otherwise it waits for the preview surface and uses the view's width over height as
     * the aspect ratio, e.g. 1080 by 1920 gives 0.5625.
     */
    public Task<CameraController> prepare(StreamConfig stream, @NonNull final TextureView preview) {
        if (state != STATE_IDLE && state != STATE_PREPARED) {
            return Tasks.forException(new PrepareException.RequestRejectedException(new IllegalStateException("This method should only be called when the StreamManager status is STATE_IDLE or STATE_PREPARED.")));
        }
        if (preview == null) {
            return Tasks.forException(new PrepareException.RequestRejectedException(new IllegalArgumentException("preview shouldn't be null")));
        }
        final TaskCompletionSource<CameraController> source = new TaskCompletionSource<>();
        state = STATE_PREPARING;
        if (engine == null) {
            engine = new CameraEngine();
        } else {
            if (this.preview != null) {
                this.preview.setSurfaceTextureListener(null);
            }
            engine.releaseSurface(false);
            engine.release();
        }
        this.preview = preview;
        final RecordingConfig settings;
        try {
            settings = createCameraSettings(Credential.getContext(), stream);
        } catch (Exception e) {
            // A settings failure, such as no camera with the selected facing, returns to IDLE
            // synchronously and fails with CameraInitFailException.
            state = STATE_IDLE;
            return Tasks.forException(new PrepareException.CameraInitFailException(e));
        }
        if (stream.getOutputWidth() > 0 && stream.getOutputHeight() > 0) {
            settings.setOutputSize(new VideoSize(stream.getOutputWidth(), stream.getOutputHeight()));
            openCamera(settings, preview, source);
        } else {
            settings.setFitAllCamera(stream.getFitAllCamera());
            waitForSurface(preview).addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    settings.setAspectRatio((float) preview.getWidth() / preview.getHeight());
                    openCamera(settings, preview, source);
                }
            });
        }
        return source.getTask().addOnCompleteListener(new OnCompleteListener<CameraController>() {
            @Override
            public void onComplete(@NonNull Task<CameraController> task) {
                synchronized (lock) {
                    lock.notify();
                }
            }
        });
    }

    /**
     * Same flow as prepare() but without a preview; an existing engine is released and reused, and
     * an earlier camera preview detached from it.
     */
    public Task<Void> prepareScreencast(ScreencastStreamConfig screencast) {
        if (state != STATE_IDLE && state != STATE_PREPARED) {
            return Tasks.forException(new PrepareException.RequestRejectedException(new IllegalStateException("This method should only be called when the StreamManager status is STATE_IDLE or STATE_PREPARED.")));
        }
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        state = STATE_PREPARING;
        if (engine == null) {
            engine = new CameraEngine();
        } else {
            if (preview != null) {
                preview.setSurfaceTextureListener(null);
            }
            engine.releaseSurface(false);
            engine.release();
        }
        final RecordingConfig settings;
        try {
            // A missing media projection fails here with ScreenCaptureInitFailException, and state
            // returns to IDLE.
            settings = createScreencastSettings(screencast);
        } catch (Exception e) {
            state = STATE_IDLE;
            return Tasks.forException(new PrepareException.ScreenCaptureInitFailException(e));
        }
        openScreencast(settings, source);
        return source.getTask().addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                synchronized (lock) {
                    lock.notify();
                }
            }
        });
    }

    /**
     * Returns false before preparation. A null filter passes null to the engine; any other filter
     * is wrapped in FilterAdapter first.
     */
    public boolean setImageFilter(BaseImageFilter filter) {
        if (state == STATE_IDLE || state == STATE_PREPARING || engine == null) {
            return false;
        }
        FilterAdapter<BaseImageFilter> videoFilter = null;
        if (filter != null) {
            videoFilter = new FilterAdapter<>(filter);
        }
        engine.setFilter(videoFilter);
        return true;
    }

    /**
     * Muting installs a BufferClearer as the engine's audio processor, reusing one across calls;
     * enabling removes the processor and releases the clearer, so muter is null again.
     */
    public void setAudioEnabled(boolean enable) {
        if (state == STATE_IDLE || state == STATE_PREPARING || engine == null) {
            Log.w(TAG, "Wrong state to setAudioEnabled, state=" + state);
            return;
        }
        if (enable) {
            engine.setAudioProcessor(null);
            if (muter != null) {
                muter.release();
                muter = null;
            }
        } else {
            if (muter == null) {
                muter = new BufferClearer(false);
            }
            engine.setAudioProcessor(muter);
        }
    }

    /**
     * True before preparation; afterwards false only when a muter exists and its getEnabled()
     * returns false.
     */
    public boolean isAudioEnabled() {
        return (state == STATE_IDLE || state == STATE_PREPARING || engine == null) ||
                (muter == null || muter.getEnabled());
    }

    /**
     * Checks state, then the guest identity, then the config, in that order, and creates the live
     * through createLive; state itself is not changed.
     */
    public Task<String> createLiveEvent(@NonNull LiveEventConfig liveEventConfig) {
        if (state != STATE_IDLE && state != STATE_PREPARING && state != STATE_PREPARED) {
            return Tasks.forException(new StreamException.RequestRejectedException(new IllegalStateException("State must be STATE_IDLE, STATE_PREPARING, or STATE_PREPARED")));
        }
        if (identity.isGuest()) {
            return Tasks.forException(new StreamException.UnauthorizedException());
        }
        if (liveEventConfig == null) {
            return Tasks.forException(new StreamException.RequestRejectedException(new IllegalArgumentException()));
        }
        return createLive(new StreamEndPoint.CreateLiveRequest(liveEventConfig));
    }

    /**
     * Marks the live as ended through updateLive in any state. Its callback is built with null
     * instead of callManager, unlike those in createLive and fetchLiveWithOwner.
     */
    public Task<Void> endLiveEvent(String liveEventId) {
        if (identity.isGuest()) {
            return Tasks.forException(new StreamException.UnauthorizedException());
        }
        if (TextUtils.isEmpty(liveEventId)) {
            return Tasks.forException(new StreamException.RequestRejectedException(new IllegalArgumentException("Live event id shouldn't be empty")));
        }
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        Call<StreamEndPoint.LiveResponse> call = endPoint.updateLive(liveEventId, new StreamEndPoint.UpdateLiveRequest(LiveEventStatus.ended));
        call.enqueue(new CallManager.Callback<StreamEndPoint.LiveResponse>(null, call, null) {
            @Override
            public void onResponse(Call<StreamEndPoint.LiveResponse> call, retrofit2.Response<StreamEndPoint.LiveResponse> response) {
                super.onResponse(call, response);
                // Any 2xx counts as success, even with an empty body.
                if (response.isSuccessful()) {
                    source.setResult(null);
                } else {
                    source.setException(toStreamException(response));
                }
            }
            @Override
            public void onFailure(Call<StreamEndPoint.LiveResponse> call, Throwable t) {
                super.onFailure(call, t);
                // Unlike createLive, UNPARSEABLE counts as success here.
                switch (HttpTaskError.getThrowableMappingId(call, t)) {
                    case HttpTaskError.CANCELLED:
                        source.setException(new StreamException.InterruptedException());
                        break;
                    case HttpTaskError.UNPARSEABLE:
                        source.setResult(null);
                        break;
                    default:
                        source.setException(new StreamException.NetworkException(t));
                }
            }
        });
        return source.getTask();
    }

    /**
     * Moves to CONNECTING, fetches the live with its owner, and publishes only when the token's
     * member id owns the live and the live has not ended; each failure before publishing returns
     * state to PREPARED. Example: a live owned by another member gives NotFoundException, not
     * UnauthorizedException.
     */
    public Task<String> joinLive(@NonNull String liveEventId) {
        if (state != STATE_PREPARED) {
            return Tasks.forException(new StreamException.RequestRejectedException(new IllegalStateException("State must be STATE_PREPARED.")));
        }
        if (TextUtils.isEmpty(liveEventId)) {
            return Tasks.forException(new StreamException.RequestRejectedException(new IllegalArgumentException()));
        }
        state = STATE_CONNECTING;
        return fetchLiveWithOwner(endPoint, liveEventId).continueWithTask(new Continuation<StreamEndPoint.LiveResponse, Task<String>>() {
            @Override
            public Task<String> then(@NonNull Task<StreamEndPoint.LiveResponse> task) throws Exception {
                if (task.isSuccessful()) {
                    StreamEndPoint.LiveResponse live = task.getResult();
                    // Without a member id the token cannot be matched to an owner, so the join is
                    // rejected as unauthorized.
                    String memberId = parseMemberId(identity.getToken());
                    if (TextUtils.isEmpty(memberId)) {
                        state = STATE_PREPARED;
                        throw new StreamException.UnauthorizedException();
                    }
                    if (live != null &&
                            live.owner != null &&
                            memberId.equals(live.owner.id) &&
                            live.status != LiveEventStatus.ended) {
                        return publishLive(live);
                    } else {
                        state = STATE_PREPARED;
                        throw new StreamException.NotFoundException();
                    }
                } else {
                    state = STATE_PREPARED;
                    throw task.getException();
                }
            }
        });
    }

    /**
     * liveId is set before publishing, so the connect callback can resolve startSource with it.
     */
    public Task<String> publishLive(StreamEndPoint.LiveResponse live) {
        String url = joinUrl(live.stream_server_url, live.stream_key);
        liveId = live.id;
        return startPublishing(url);
    }

    /**
     * Publishes to a raw URL and drops the string result so the task yields Void; a failure is
     * rethrown unchanged, and liveId is left as it was.
     */
    public Task<Void> publish(String url) {
        if (state != STATE_PREPARED) {
            return Tasks.forException(new StreamException.RequestRejectedException(new IllegalStateException("State must be STATE_PREPARED.")));
        }
        if (TextUtils.isEmpty(url)) {
            return Tasks.forException(new StreamException.RequestRejectedException(new IllegalArgumentException()));
        }
        state = STATE_CONNECTING;
        return startPublishing(url).continueWith(new Continuation<String, Void>() {
            @Override
            public Void then(@NonNull Task<String> task) throws Exception {
                if (task.isSuccessful()) {
                    return null;
                } else {
                    throw task.getException();
                }
            }
        });
    }

    /**
     * Joins a fixed ingest base with the key and then applies publish()'s state and URL checks.
     */
    public Task<Void> publishToStreamKey(String streamKey) {
        if (TextUtils.isEmpty(streamKey)) {
            return Tasks.forException(new StreamException.RequestRejectedException(new IllegalArgumentException()));
        }
        return publish(joinUrl("rtmp://live-ea.streaming.example/app", streamKey));
    }

    /**
     * Without force, valid only while connecting or streaming. stopping is set before the stop so
     * a pending retry or a late connect result turns into InterruptedException. Queued HTTP calls
     * are cancelled. State returns to PREPARED whatever the stop outcome, or to IDLE when no
     * engine was prepared.
     */
    public Task<Void> stop(boolean force) {
        if (!force &&
                state != STATE_CONNECTING &&
                state != STATE_STREAMING) {
            return Tasks.forException(new StreamException.RequestRejectedException(new IllegalStateException("State should be STATE_CONNECTING or STATE_STREAMING.")));
        }
        stopping = true;
        state = STATE_DISCONNECTING;
        callManager.cancelAllCalls();
        return prepareStop(force).continueWithTask(new Continuation<Void, Task<Void>>() {
            @Override
            public Task<Void> then(@NonNull Task<Void> task) throws Exception {
                // Runs for a failed stop as well and returns the same task, so the stop's failure
                // still reaches the caller after state is reset.
                state = engine != null ? STATE_PREPARED : STATE_IDLE;
                return task;
            }
        });
    }

    /**
     * During PREPARING this blocks a calling thread other than the main one until the running
     * prepare completes; the prepare completes on the main thread, so a wait there never ends.
     * Resources are freed and state set to IDLE only when the forced stop succeeds.
     */
    public Task<Void> release() {
        if (state == STATE_IDLE) {
            return Tasks.forException(new StreamException.RequestRejectedException(new IllegalStateException("State should be STATE_IDLE.")));
        }
        if (state == STATE_PREPARING && Looper.myLooper() != Looper.getMainLooper()) {
            // Wait last prepare() finish before release() while state == STATE_PREPARING
            synchronized (lock) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {}
            }
        }
        return stop(true).continueWithTask(new Continuation<Void, Task<Void>>() {
            @Override
            public Task<Void> then(@NonNull Task<Void> task) throws Exception {
                // Polling is cancelled whether or not the forced stop succeeded.
                handler.removeCallbacks(statusTask);
                if (task.isSuccessful()) {
                    engine.releaseSurface(false);
                    engine.release();
                    engine = null;
                    if (muter != null) {
                        muter.release();
                        muter = null;
                    }
                    if (preview != null) {
                        preview.setSurfaceTextureListener(null);
                        preview = null;
                    }
                    state = STATE_IDLE;
                }
                return task;
            }
        });
    }

    /**
     * Null and already registered listeners are rejected with false; the list is created on the
     * first add.
     */
    public boolean addEventListener(EventListener listener) {
        if (listener == null) {
            return false;
        }
        if (listeners == null) {
            listeners = new ArrayList<>();
        }
        if (listeners.contains(listener)) {
            return false;
        }
        return listeners.add(listener);
    }

    /**
     * Adds each listener in order, skipping nulls and duplicates without reporting them.
     */
    public void addEventListeners(EventListener... listener) {
        if (listener == null) {
            return;
        }
        for (EventListener eventListener : listener) {
            addEventListener(eventListener);
        }
    }

    /**
     * False when the listener is null, when no listener was ever added, or when this one isn't
     * registered.
     */
    public boolean removeEventListener(EventListener listener) {
        return listener != null && listeners != null && listeners.remove(listener);
    }

    public void clearEventListeners() {
        if (listeners == null) {
            return;
        }
        listeners.clear();
    }

    /**
     * Multiplies the engine's byte rate by 8 to report bits, e.g. 250000 bytes per second reports
     * 2000000; null in IDLE or without an engine.
     */
    public StreamStatsReport getStatsReport() {
        if (state != STATE_IDLE && engine != null) {
            return new StreamStatsReport(engine.getByteRate() * 8, engine.getFrameRate());
        }
        return null;
    }

    /**
     * statusTask uses the value as given on its next postDelayed, so a change takes effect after
     * the currently scheduled report.
     */
    public void setPollInterval(int milliseconds) {
        pollIntervalMs = milliseconds;
    }

}
