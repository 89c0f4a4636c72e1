/*
 * Streams an RTMP source into ExoPlayer as a DataSource. open connects a DefaultRtmpClient to the
 * spec's URI and has it play into the sink of a bounded okio Pipe. read drains the pipe's source
 * into the caller's array, and close stops the stream and shuts the client down. open must run
 * before read or close, since both use the client and pipe it creates.
 */
package io.privobex.android.sdk.media.rtmp;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.TransferListener;

import io.privobex.android.sdk.streaming.base.rtmp.DefaultRtmpClient;
import io.privobex.android.sdk.streaming.base.rtmp.RtmpClient;

import java.io.IOException;

import okio.Buffer;
import okio.Pipe;

public final class RtmpDataSource implements DataSource {
    private Uri uri;
    private DefaultRtmpClient rtmpClient;
    private Pipe pipe;

    /**
     * Private, so instances come only from RtmpDataSourceFactory.
     */
    private RtmpDataSource() {}

    /**
     * Listeners are dropped, so no transfer events are ever reported.
     */
    @Override
    public void addTransferListener(TransferListener transferListener) {
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        uri = dataSpec.uri;
        // Every callback is empty, so a failed connection shows up only through connect returning
        // false below.
        rtmpClient = new DefaultRtmpClient(new RtmpClient.EventHandler() {
            @Override
            public void onRtmpConnecting(String streamId) {

            }

            @Override
            public void onRtmpConnected(String streamId) {

            }

            @Override
            public void onRtmpVideoStreaming(String streamId) {

            }

            @Override
            public void onRtmpAudioStreaming(String streamId) {

            }

            @Override
            public void onRtmpStopped(String streamId) {

            }

            @Override
            public void onRtmpDisconnected(String streamId) {

            }

            @Override
            public void onRtmpOutputFps(double fps) {

            }

            @Override
            public void onRtmpVideoBitrate(double bitrate) {

            }

            @Override
            public void onRtmpAudioBitrate(double bitrate) {

            }

            @Override
            public void onRtmpException(Exception ex) {

            }
        });
        if (rtmpClient.connect(uri.toString())) {
            // The pipe holds at most 1000000 bytes, and okio blocks the client's writes once it is
            // full until read drains it.
            pipe = new Pipe(1000000);
            rtmpClient.play(pipe.sink());
        } else {
            throw new IOException("Couldn't connect to " + uri);
        }

        // stream length is unknown
        return C.LENGTH_UNSET;
    }

    @Override
    public void close() throws IOException {
        rtmpClient.closeStream();
        rtmpClient.shutdown();
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        // read up to readLength bytes from the pipe's source
        Buffer sinkBuffer = new Buffer();
        // Blocks until data arrives; once the sink side is closed and empty, okio returns -1,
        // which read passes on unchanged.
        int bytesRead = (int)pipe.source().read(sinkBuffer, readLength);

        // copy the buffered data into the caller's array
        while (sinkBuffer.size() > 0) {
            int read = sinkBuffer.read(buffer, offset, (int)sinkBuffer.size());
            if (read == -1) {
                break;
            }
            // Move past the copied chunk so the next chunk lands after it rather than over it.
            offset += read;
        }

        return bytesRead;
    }

    /**
     * A {@link Factory} that produces {@link RtmpDataSource}.
     */
    public static class RtmpDataSourceFactory implements Factory {

        @Override
        public DataSource createDataSource() {
            return new RtmpDataSource();
        }
    }
}
