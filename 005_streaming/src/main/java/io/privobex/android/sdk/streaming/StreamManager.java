package io.privobex.android.sdk.streaming;

import android.content.Intent;
import android.os.Bundle;
import android.view.TextureView;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;

import io.privobex.android.sdk.authentication.credential.Credential;
import io.privobex.android.sdk.authentication.identity.Identity;
import io.privobex.android.sdk.streaming.interfaces.EventListener;
import io.privobex.android.sdk.streaming.internal.ScreencastService;
import io.privobex.android.sdk.streaming.proguard.StreamManagerImpl;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * StreamManager is used for initializing and controlling publisher's streaming status.
 * <br>Basically, few steps for StreamManager initialize:
 * <br>1. <i>initialize</i> <b>StreamManager</b> firstly
 * <br>2. <i>prepare</i> the camera with <b>StreamConfig</b>
 * <br>3. <i>start streaming</i> with a live id or a stream key.
 */

public class StreamManager {
    /**
     * The states run from 0 to 5 with no gaps, and getStreamState is annotated to return one of
     * them.
     */
    @Retention(RetentionPolicy.CLASS)
    @IntDef({STATE_IDLE, STATE_PREPARING, STATE_PREPARED, STATE_CONNECTING, STATE_STREAMING, STATE_DISCONNECTING})
    public @interface StreamState{}

    /**
     * Streaming state for not ready or release resource yet.
     */
    public static final int STATE_IDLE = 0;
    /**
     * Streaming state for stream is getting prepared.
     */
    public static final int STATE_PREPARING = 1;
    /**
     * Streaming state for stream is prepared.
     */
    public static final int STATE_PREPARED = 2;
    /**
     * Streaming state for connecting to the streaming service.
     */
    public static final int STATE_CONNECTING = 3;
    /**
     * Streaming state for streaming.
     */
    public static final int STATE_STREAMING = 4;
    /**
     * Streaming state for stop and disconnecting to the streaming service.
     */
    public static final int STATE_DISCONNECTING = 5;

    /**
     * Initialize the stream manager with an identity.
     *
     * @param identity indicate the user as a publisher.
     * @return a task that gives the StreamManager after the credential has been validated.
     * @see Task
     */
    public static Task<StreamManager> initialize(Identity identity) {
        // The manager is created only after credential validation succeeds. If validation throws,
        // the returned task fails with that exception.
        return Credential.validate().continueWith(new StreamManager.GenerateManager(identity));
    }

    /**
     * Start screen cast service to send video and voice in background.
     */
    public static void initialize(Identity identity, Bundle screenCastConfig) {
        // This overload only starts a service and returns nothing, so no StreamManager comes out
        // of it. The identity and config travel in the intent.
        Intent serviceIntent = ScreencastService.createIntent(Credential.getContext(), identity, screenCastConfig);
        Credential.getContext().startService(serviceIntent);
    }

    public StreamManagerImpl streamImpl;

    private StreamManager(Identity identity) {
        // All work is forwarded to this implementation, and StreamManager holds no other state.
        this.streamImpl = new StreamManagerImpl(identity);
    }

    /**
     * Prepare the camera streaming with the given config and preview.
     */
    public Task<CameraController> prepare(@NonNull StreamConfig streamConfig, @NonNull TextureView preview) {
        return streamImpl.prepare(streamConfig, preview);
    }

    public Task<Void> prepare(@NonNull ScreencastStreamConfig screencastStreamConfig) {
        return streamImpl.prepareScreencast(screencastStreamConfig);
    }

    /**
     * Set the custom image filter.
     *
     * @param baseImageFilter custom image filter
     * @return true if the image filter has been applied successful
     */
    public boolean setFilter(@Nullable BaseImageFilter baseImageFilter) {
        return streamImpl.setImageFilter(baseImageFilter);
    }

    /**
     * Use this method to enable / disable the voice capture with microphone.
     *
     * @param enabled true to enable audio, false to disable audio
     */
    public void setAudioEnabled(boolean enabled) {
        streamImpl.setAudioEnabled(enabled);
    }

    /**
     * @return Return whether audio is enabled or disabled.
     */
    public boolean isAudioEnabled() {
        return streamImpl.isAudioEnabled();
    }

    /**
     * After creating live event, publisher can broadcast the live id out to the subscribers. <br>
     * It only creates the live event at backend but does not publish any data to server.
     *
     * @param liveEventConfig {@link LiveEventConfig}
     * @return a task that gives the liveId.
     */
    public Task<String> createLiveEvent(@NonNull LiveEventConfig liveEventConfig) {
        return streamImpl.createLiveEvent(liveEventConfig);
    }

    /**
     * Start to push data to server and livestream would start after this method was invoked.
     *
     * @param liveId the id that indicated the live event.
     * @return A task would return the liveId.
     * @deprecated {@link StreamManager#startStreamingWithLiveId(String)} could start livestream by LiveId.
     */
    @Deprecated
    public Task<String> startStreaming(@NonNull String liveId) {
        // This runs the same join as startStreamingWithLiveId, but here the task result is the
        // liveId.
        return streamImpl.joinLive(liveId);
    }

    public Task<Void> startStreamingWithLiveId(@NonNull String liveId) {
        return streamImpl.joinLive(liveId)
                .continueWith(new Continuation<String, Void>() {
                    @Override
                    public Void then(@NonNull Task<String> task) throws Exception {
                        // The liveId is dropped so that callers get a plain Void task.
                        if (task.isSuccessful()) {
                            return null;
                        }
                        // Rethrowing makes the join failure the failure of the returned task. A
                        // cancelled task has no exception, and throwing null raises
                        // NullPointerException, so cancellation also ends as a failure.
                        throw task.getException();
                    }
                });
    }

    public Task<Void> startStreamingWithStreamKey(@NonNull String streamKey) {
        return streamImpl.publishToStreamKey(streamKey);
    }

    /**
     * see {@link EventListener}
     *
     * @return <b>true</b> when addEventListener completes successfully.
     */
    public boolean addEventListener(EventListener eventListener) {
        return streamImpl.addEventListener(eventListener);
    }

    /**
     * see {@link EventListener}
     */
    public void addAllEventListener(EventListener... eventListeners) {
        streamImpl.addEventListeners(eventListeners);
    }

    /**
     * see {@link EventListener}
     *
     * @return <b>true</b> when removeEventListener completes successfully.
     */
    public boolean removeEventListener(EventListener eventListener) {
        return streamImpl.removeEventListener(eventListener);
    }

    /**
     * see {@link EventListener}
     */
    public void removeAllEventListener() {
        streamImpl.clearEventListeners();
    }

    /**
     * @return a task that completes when streaming has been stopped.
     */
    public Task<Void> stopStreaming() {
        return streamImpl.stop(false);
    }

    /**
     * Destroy the streaming relative resources.
     *
     * @return Returns after StreamManager been destroyed.
     */
    public Task<Void> destroy() {
        return streamImpl.release();
    }

    /**
     * End the live event by liveId.
     *
     * @param liveId for indicating which live event you would like to end.
     * @return a task that completes when the live event has been ended.
     * @deprecated Use {@link #endLiveEvent(String)} instead.
     */
    @Deprecated
    public Task<Void> cleanLiveEvent(@NonNull String liveId) {
        // Deprecated alias that calls the same method as endLiveEvent.
        return streamImpl.endLiveEvent(liveId);
    }

    /**
     * End the live event by liveId same as {@link #cleanLiveEvent(String)}.
     *
     * @param liveId for indicating which live event you would like to end.
     * @return a task that completes when the live event has been ended.
     */
    public Task<Void> endLiveEvent(@NonNull String liveId) {
        return streamImpl.endLiveEvent(liveId);
    }

    /**
     * Get current stream state.
     *
     * @return the current stream state
     */
    @StreamState
    public int getStreamState() {
        return streamImpl.getState();
    }

    /**
     * Get the stream statistics report including average bitrate and fps.
     *
     * @return the {@link StreamStatsReport}, or null if there is none.
     * @see StreamStatsReport
     */
    @Nullable
    public StreamStatsReport getStreamStatsReport() {
        return streamImpl.getStatsReport();
    }

    /**
     * Set the update period of stream report.
     *
     * @param periodMs in milliseconds
     * @see StreamStatsReport
     */
    public void setStreamStatsReportUpdatePeriod(int periodMs) {
        // The period is passed through with no range check here.
        streamImpl.setPollInterval(periodMs);
    }

    /**
     * Runs on the result of Credential.validate() and builds the manager from the stored identity.
     */
    public static class GenerateManager implements Continuation<Void, StreamManager> {
        public Identity identity;

        private GenerateManager(Identity identity) {
            this.identity = identity;
        }

        @Override
        public StreamManager then(@NonNull Task<Void> task) throws Exception {
            if (task.isSuccessful()) {
                return new StreamManager(identity);
            }
            // A failed or cancelled validation with no exception yields a successful task whose
            // result is null, so callers of initialize must check for null.
            if (task.getException() == null) {
                return null;
            }
            throw task.getException();
        }
    }

}
