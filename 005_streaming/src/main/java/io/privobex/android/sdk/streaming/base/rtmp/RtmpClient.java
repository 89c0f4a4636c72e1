/*
 * Declares a client that pulls an RTMP stream. A caller connects to a URL and, once connect
 * returns true, calls play with a sink that receives FLV bytes until the stream ends or
 * closeStream is called. Progress, rate figures and failures are not returned but reported through
 * the nested EventHandler, possibly on the client's own thread.
 */
package io.privobex.android.sdk.streaming.base.rtmp;

import java.io.IOException;

import okio.Sink;

/**
 * An RTMP connection that plays a stream: connect to an rtmp:// URL, then play writes the stream,
 * as FLV bytes, into a sink. Its progress and errors go to an {@link EventHandler}.
 */
public interface RtmpClient {

    /**
     * Told of the connection's progress; every callback may come on the client's own thread.
     */
    interface EventHandler {
        void onRtmpConnecting(String streamId);

        void onRtmpConnected(String streamId);

        void onRtmpVideoStreaming(String streamId);

        void onRtmpAudioStreaming(String streamId);

        void onRtmpStopped(String streamId);

        void onRtmpDisconnected(String streamId);

        void onRtmpOutputFps(double fps);

        void onRtmpVideoBitrate(double bitrate);

        void onRtmpAudioBitrate(double bitrate);

        void onRtmpException(Exception ex);
    }

    /**
     * Connects to the stream at the given rtmp:// URL.
     *
     * @return true once the stream is there to be played
     */
    boolean connect(String url) throws IOException;

    /**
     * Writes the connected stream, as FLV, into the sink until the stream ends or closeStream is
     * called; the sink is closed then.
     */
    void play(Sink sink);

    /**
     * Ends the stream that play is writing, which makes play close its sink.
     */
    void closeStream();

    void shutdown();
}
