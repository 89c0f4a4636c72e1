/*
 * Tracks one live event's broadcast status and feeds it into LiveData that callers observe. After
 * credentials validate, a factory builds the HTTP endpoint, and every request it sends carries an
 * app-token header. start fetches the event detail, and applyLiveDetail fills the stats. Unless
 * the event has ended, it then opens a socket.io connection whose "data" and "stat" events update
 * the stats, and the returned task completes on the first connect. The state moves from IDLE to
 * STARTING to STARTED under a lock. stop cancels pending calls, tears down the socket and
 * observer, and fails a pending start with CancelledException, while errors after start reach the
 * EventListener on the main thread.
 */
package io.privobex.android.sdk.media;

import android.annotation.SuppressLint;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.Observer;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.ikala.android.httptask.CallManager;
import com.ikala.android.httptask.error.HttpTaskError;
import com.ikala.android.httptask.iKalaHttpUtils;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;
import io.privobex.android.sdk.authentication.credential.Credential;
import io.privobex.android.sdk.authentication.identity.Identity;
import io.privobex.android.sdk.base.internal.LifecycleOwnerImpl;
import io.privobex.android.sdk.media.api.CmsServiceEndPoint;

import java.io.IOException;
import java.net.URISyntaxException;

import okhttp3.Interceptor;

import retrofit2.Call;
import retrofit2.Response;

public class LiveEventListener {

    /**
     * Gets socket errors that happen after start's task has already finished; calls arrive on the
     * main thread through the handler.
     */
    public interface EventListener {
        void onError(Exception e);
    }

    public static final int STATE_IDLE = 0;
    public static final int STATE_STARTING = 1;
    public static final int STATE_STARTED = 2;

    /**
     * Of these values, only BROADCAST_STATE_ENDED is tested in this class, by the observer set up
     * in applyLiveDetail.
     */
    public static final int BROADCAST_STATE_UNKNOWN = 0;
    public static final int BROADCAST_STATE_STARTED = 1;
    public static final int BROADCAST_STATE_STOPPED = 2;
    public static final int BROADCAST_STATE_WAITING_FOR_STREAM = 3;
    public static final int BROADCAST_STATE_ENDED = 4;
    public static final int BROADCAST_STATE_DVR_PLAYBACK_AVAILABLE = 5;

    /**
     * Used as the continuation of Credential.validate(). It turns a successful validation into a
     * ready LiveEventListener and passes a failure on to the returned task.
     */
    private static class LiveEventListenerFactory implements Continuation<Void, LiveEventListener> {

        private Identity identity;
        private EventListener listener;

        private LiveEventListenerFactory(Identity identity, EventListener listener) {
            this.identity = identity;
            this.listener = listener;
        }

        /**
         * On success it builds the endpoint with the given identity, or with Identity.GUEST when
         * that is null. On failure it rethrows the task's exception so the resulting task fails; a
         * failed task with no exception yields a null listener.
         */
        public LiveEventListener createListener(@NonNull Task<Void> task) throws Exception {
            if (task.isSuccessful()) {
                CmsServiceEndPoint endPoint = io.privobex.android.sdk.authentication.internal.Utils.createMemberRetrofit("cms.example", "cms.example",
                        identity != null ? identity : Identity.GUEST,
                        new Interceptor[]{new Interceptor() {
                            @Override
                            public okhttp3.Response intercept(@NonNull Chain chain) throws IOException {
                                // The key is read from Credential each time a request is sent, not
                                // once when the endpoint is built.
                                return chain.proceed(chain.request().newBuilder().addHeader("X-App-Token", Credential.getKey()).build());
                            }
                        }}
                ).create(CmsServiceEndPoint.class);
                return new LiveEventListener(endPoint, listener);
            } else {
                if (task.getException() != null) {
                    throw task.getException();
                }
                return null;
            }
        }

        @Override
        public LiveEventListener then(@NonNull Task<Void> task) throws Exception {
            return createListener(task);
        }
    }

    /**
     * Writes happen under lock; getState reads it without locking.
     */
    private int state = STATE_IDLE;
    private String liveId;
    private CmsServiceEndPoint endPoint;
    /**
     * Tracks enqueued HTTP calls so stop can cancel any detail fetch still in flight.
     */
    private CallManager callManager = new CallManager();

    private EventListener listener;
    private Handler handler;
    private final Object lock = new Object();
    private Socket socket;
    /**
     * Set by the reconnect_attempt handler once the attempt number reaches 5; connect_error
     * ignores failures until then.
     */
    private boolean reconnectThresholdReached;

    private BroadcastStats stats;
    private LifecycleOwnerImpl lifecycleOwner;
    /**
     * Non-null only while a start is waiting for its first socket connect. It is nulled when that
     * wait succeeds, fails or is cancelled by stop.
     */
    private TaskCompletionSource<Void> startCompletionSource;

    /**
     * The returned task fails if credential validation fails. Otherwise it yields a listener that
     * is still IDLE.
     */
    public static Task<LiveEventListener> initWithLiveId(Identity identity, EventListener listener) {
        return Credential.validate().continueWith(new LiveEventListenerFactory(identity, listener));
    }

    LiveEventListener(
            CmsServiceEndPoint endPoint,
            EventListener listener
    ) {
        this.endPoint = endPoint;
        this.listener = listener;
        // Bound to the main looper so notifyError delivers callbacks on the main thread whatever
        // thread the socket event arrived on.
        this.handler = new Handler(Looper.getMainLooper());
        this.stats = new BroadcastStats();
    }

    public Task<Void> start(String liveId) {
        // A null or empty id is rejected before the state is touched, so the listener stays IDLE.
        if (TextUtils.isEmpty(liveId)) {
            return Tasks.forException(new MediaException.InvalidLiveIdException("Live event id couldn't be null or empty string"));
        }
        // The check and the set happen together under lock, so of two overlapping start calls only
        // one moves IDLE to STARTING and the other gets RequestRejectedException.
        synchronized (lock) {
            if (state != STATE_IDLE) {
                return Tasks.forException(new MediaException.RequestRejectedException("Please call stop method before calling start method."));
            }
            state = STATE_STARTING;
        }
        return fetchLiveDetail(liveId)
                .continueWithTask(new Continuation<CmsServiceEndPoint.LiveVideo, Task<Void>>() {
                    @Override
                    public Task<Void> then(@NonNull Task<CmsServiceEndPoint.LiveVideo> task) throws Exception {
                        if (task.isSuccessful()) {
                            // Chaining the task returned by applyLiveDetail means start's task
                            // completes only when the socket first connects, or right away for an
                            // ended event.
                            return applyLiveDetail(task.getResult());
                        } else if (task.getException() != null) {
                            // Returning to IDLE lets start be called again after a failed fetch;
                            // a cancelled one was reset by stop(), and a later start may be running.
                            if (!(task.getException() instanceof MediaException.CancelledException)) {
                                reset();
                            }
                            throw task.getException();
                        }
                        return null;
                    }
                });
    }

    public void stop() {
        synchronized (lock) {
            // cancel all pending calls
            callManager.cancelAllCalls();
            // disconnect socket
            if (socket != null) {
                // Removing listeners before disconnecting keeps connect_error, data and stat
                // handlers from firing during teardown.
                socket.off();
                socket.disconnect();
                socket = null;
            }
            if (lifecycleOwner != null) {
                // Marking the owner DESTROYED makes LiveData drop the broadcast-state observer
                // added in applyLiveDetail.
                lifecycleOwner.markState(Lifecycle.State.DESTROYED);
                lifecycleOwner = null;
            }
            // reset state / live id
            reset();

            if (startCompletionSource != null) {
                // trySetException does not throw if the task has already been completed.
                startCompletionSource.trySetException(new MediaException.CancelledException());
                startCompletionSource = null;
            }
        }
    }

    public int getState() {
        return state;
    }

    /**
     * Gets the {@link String} of live event's id.
     *
     * @return the {@link String} of the live event's id.
     */
    public String getLiveId() {
        return liveId;
    }

    /**
     * These getters expose LiveData held by stats; reset clears those values.
     */
    public LiveData<Integer> getBroadcastStateV2() {
        return stats.getBroadcastState();
    }

    public LiveData<Long> getBroadcastStartTimeInMS() {
        return stats.getBroadcastStartTime();
    }

    public LiveData<Integer> getCCU() {
        return stats.getCcu();
    }

    public LiveData<Integer> getHitCount() {
        return stats.getHitCount();
    }

    /**
     * Entry point for a caller that already holds the LiveVideo. It applies the same IDLE guard as
     * start but skips the HTTP fetch.
     */
    Task<Void> startFromDetail(final CmsServiceEndPoint.LiveVideo liveVideo) {
        synchronized (lock) {
            if (state != STATE_IDLE) {
                return Tasks.forException(new MediaException.RequestRejectedException("Please call stop method before calling start method."));
            }
            state = STATE_STARTING;
        }
        return applyLiveDetail(liveVideo);
    }

    private Task<Void> applyLiveDetail(CmsServiceEndPoint.LiveVideo liveVideo) {
        // The id comes from the fetched detail, not from the argument passed to start.
        this.liveId = liveVideo.id;
        this.stats.update(liveVideo);
        // An event with status "ended" goes straight to STARTED with no socket or observer, and
        // the task succeeds with null.
        if (liveVideo.status != null && liveVideo.status.equals("ended")) {
            synchronized (lock) {
                this.state = STATE_STARTED;
            }
            return Tasks.forResult(null);
        }
        // create lifecycle to manage callbacks, so lifecycle state is always started here
        if (lifecycleOwner != null) {
            lifecycleOwner.markState(Lifecycle.State.DESTROYED);
        }
        lifecycleOwner = new LifecycleOwnerImpl(Lifecycle.State.STARTED);
        // When the broadcast state becomes ENDED, the observer closes the socket and destroys its
        // own owner. The state stays STARTED and liveId is kept until stop is called.
        stats.getBroadcastState().observe(lifecycleOwner, new Observer<Integer>() {
            @Override public void onChanged(@Nullable Integer v) { onStateChanged(v); }
            void onStateChanged(@Nullable Integer v) {
                if (v != null && v == BROADCAST_STATE_ENDED) {
                    synchronized (lock) {
                        // disconnect socket
                        if (socket != null) {
                            socket.off();
                            socket.disconnect();
                            socket = null;
                        }
                        // stop observing data
                        if (lifecycleOwner != null) {
                            lifecycleOwner.markState(Lifecycle.State.DESTROYED);
                            lifecycleOwner = null;
                        }
                    }
                }
            }
        });
        return connectSocket(liveVideo.sync_status_url_anatomy);
    }

    /**
     * Connects to the socket server for live event.
     * @param streamUrlAnatomy  {@link io.privobex.android.sdk.media.api.CmsServiceEndPoint.StreamUrlAnatomy} for live event
     * @return                  a {@link Task} that completes once the socket is connected
     */
    private Task<Void> connectSocket(CmsServiceEndPoint.StreamUrlAnatomy streamUrlAnatomy) {
        IO.Options options = new IO.Options();
        // With no jitter, retry delays start at 500 ms and grow up to the 3000 ms cap.
        options.randomizationFactor = 0.0;
        options.rememberUpgrade = true;
        options.forceNew = false;
        options.transports = new String[] {
                "websocket"
        };

        options.reconnection = true;
        // Five attempts matches the threshold of 5 checked in the reconnect_attempt handler, after
        // which connect_error reports the failure.
        options.reconnectionAttempts = 5;
        options.reconnectionDelay = 500;
        options.reconnectionDelayMax = 3000;
        options.path = streamUrlAnatomy.path;
        options.query = streamUrlAnatomy.query;

        options.callFactory = iKalaHttpUtils.getOkHttpClient();
        options.webSocketFactory = iKalaHttpUtils.getOkHttpClient();

        // The connect handler takes the same lock, so it cannot run until startCompletionSource
        // exists and this block has returned its task.
        synchronized (lock) {
            try {
                socket = IO.socket(streamUrlAnatomy.host, options);
            } catch (URISyntaxException e) {
                // A malformed host returns the state to IDLE and fails start's task with
                // DataDeserializationException.
                reset();
                return Tasks.forException(new MediaException.DataDeserializationException(e));
            }
            startCompletionSource = new TaskCompletionSource<>();
            registerSocketListeners(socket);
            registerDataListeners(socket);
            socket.connect();
            return startCompletionSource.getTask();
        }
    }

    /**
     * Listen on state changes of socket and emit "join" event once connection is established.
     * @param socket the socket to listen on
     */
    private void registerSocketListeners(final Socket socket) {
        // Cleared so a flag left from an earlier socket does not make the first connect_error
        // fatal.
        reconnectThresholdReached = false;
        socket.on("connect", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                // "join" is emitted on every connect, including reconnects, so the socket rejoins
                // after each reconnection.
                socket.emit("join");
                synchronized (lock) {
                    // Only the first connect finds a pending completion source; later reconnects
                    // just clear the threshold flag.
                    state = STATE_STARTED;
                    if (startCompletionSource != null) {
                        startCompletionSource.trySetResult(null);
                        startCompletionSource = null;
                    }
                    reconnectThresholdReached = false;
                }
            }
        });
        socket.on("connect_error", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                synchronized (lock) {
                    if (reconnectThresholdReached) {
                        // Removes every listener on this socket, so no further errors, reconnects
                        // or data are handled after the failure is reported.
                        socket.off();
                        // first connection failed, notify error via task
                        boolean startFinished = startCompletionSource == null || startCompletionSource.getTask().isComplete();
                        MediaException.SocketConnectionException exception;
                        if (args != null && args.length > 0 && args[0] instanceof Throwable) {
                            exception = new MediaException.SocketConnectionException(((Throwable) args[0]));
                        } else {
                            exception = new MediaException.SocketConnectionException();
                        }
                        // While start is still pending, the failure goes to start's task;
                        // afterwards it goes to EventListener through notifyError, which also
                        // resets.
                        if (!startFinished) {
                            reset();
                            startCompletionSource.setException(exception);
                            startCompletionSource = null;
                        } else {
                            notifyError(exception);
                        }
                    }
                }
            }
        });
        socket.on("reconnect_attempt", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                synchronized (lock) {
                    // The first argument is taken as the attempt number, so attempt 4 leaves the
                    // flag false and attempt 5 sets it.
                    reconnectThresholdReached = args != null && args.length > 0
                            && (args[0] instanceof Integer) && ((int) args[0] >= 5);
                }
            }
        });
    }

    /**
     * Register listener to handle data from socket.
     * @param socket the socket to listen on
     */
    private void registerDataListeners(final Socket socket) {
        // stats is itself an Emitter.Listener and handles both event names.
        socket.on("data", stats);
        socket.on("stat", stats);
    }

    private Task<CmsServiceEndPoint.LiveVideo> fetchLiveDetail(final String liveId) {
        final TaskCompletionSource<CmsServiceEndPoint.LiveVideo> tcs = new TaskCompletionSource<>();
        Call<CmsServiceEndPoint.LiveVideo> call = endPoint.getLiveVideoDetailInPlayback(liveId);

        // Passing callManager registers the call so cancelAllCalls in stop can cancel it; the
        // super calls keep the base callback's handling.
        call.enqueue(new CallManager.Callback<CmsServiceEndPoint.LiveVideo>(callManager, call, null) {
            @Override
            public void onResponse(Call<CmsServiceEndPoint.LiveVideo> call, Response<CmsServiceEndPoint.LiveVideo> response) {
                super.onResponse(call, response);
                // Retrofit sets errorBody for non-2xx responses, and Utils.toException turns those
                // into exceptions.
                if (response.errorBody() != null) {
                    tcs.setException(Utils.toException(response));
                } else {
                    tcs.setResult(response.body());
                }
            }

            @SuppressLint("SwitchIntDef")
            @Override
            public void onFailure(Call<CmsServiceEndPoint.LiveVideo> call, Throwable t) {
                super.onFailure(call, t);
                // Cancellation maps to CancelledException, which start's continuation leaves
                // without reset. An unparseable body maps to DataDeserializationException and
                // everything else to NetworkException.
                switch (HttpTaskError.getThrowableMappingId(call, t)) {
                    // call cancelled
                    case HttpTaskError.CANCELLED:
                        tcs.setException(new MediaException.CancelledException());
                        break;
                    // response couldn't be parsed
                    case HttpTaskError.UNPARSEABLE:
                        tcs.setException(new MediaException.DataDeserializationException(t));
                        break;
                    default:
                        tcs.setException(new MediaException.NetworkException(t));
                        break;
                }
            }
        });
        return tcs.getTask();
    }

    private void notifyError(final Exception e) {
        // With no listener the error is dropped and the state is not reset.
        if (listener == null) {
            return;
        }
        // The state is already IDLE when onError runs on the main thread.
        reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Re-read on the main thread because the field can change between posting and
                // running.
                if (listener != null) {
                    listener.onError(e);
                }
            }
        });
    }

    /**
     * Clears only state, liveId and stats; the socket and lifecycle owner are released by stop or
     * the ENDED observer.
     */
    private void reset() {
        synchronized (lock) {
            state = STATE_IDLE;
            liveId = null;
            stats.clear();
        }
    }
}
