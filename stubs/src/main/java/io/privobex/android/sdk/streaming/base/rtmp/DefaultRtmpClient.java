/*
 * Stand-in for the streaming engine's RTMP client (its native RTMP library can't be had here):
 * it hands the work on to Debian's ffmpeg, which pulls the RTMP stream and copies it, unchanged,
 * as FLV to its standard output; play() writes those bytes into the sink it is given.
 */
package io.privobex.android.sdk.streaming.base.rtmp;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import okio.Buffer;
import okio.Sink;

public class DefaultRtmpClient implements RtmpClient {

    /** How long ffmpeg waits for the server to answer or the stream to send, in microseconds. */
    private static final String READ_TIMEOUT_US = "10000000";

    private final EventHandler handler;
    private String url;
    private Process process;
    private File log;
    private byte[] head;
    private int headLength;
    private Thread player;
    private boolean stopped;

    public DefaultRtmpClient(EventHandler handler) {
        this.handler = handler;
    }

    /**
     * Starts ffmpeg on the URL and waits for the stream's first bytes.
     *
     * @return false, with ffmpeg's message to onRtmpException, when it ends before the stream
     * sends anything (the server can't be reached or refuses the stream)
     */
    @Override
    public synchronized boolean connect(String url) throws IOException {
        this.url = url;
        handler.onRtmpConnecting(url);
        log = File.createTempFile("rtmp-client", ".log");
        process = new ProcessBuilder("ffmpeg", "-nostdin", "-loglevel", "error",
                "-rw_timeout", READ_TIMEOUT_US, "-i", url,
                "-c", "copy", "-f", "flv", "-flvflags", "no_duration_filesize", "pipe:1")
                .redirectError(log)
                .start();
        process.getOutputStream().close();
        head = new byte[8192];
        headLength = process.getInputStream().read(head);
        if (headLength <= 0) {
            String message = readLog();
            shutdown();
            handler.onRtmpException(new IOException("Couldn't play " + url + ": " + message));
            return false;
        }
        handler.onRtmpConnected(url);
        return true;
    }

    @Override
    public synchronized void play(final Sink sink) {
        final InputStream in = process.getInputStream();
        player = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Buffer buffer = new Buffer();
                    buffer.write(head, 0, headLength);
                    sink.write(buffer, buffer.size());
                    byte[] bytes = new byte[8192];
                    for (int n; (n = in.read(bytes)) != -1; ) {
                        buffer.write(bytes, 0, n);
                        sink.write(buffer, buffer.size());
                    }
                } catch (IOException e) {
                    if (!isStopped()) {
                        handler.onRtmpException(e);
                    }
                } finally {
                    try {
                        sink.close();
                    } catch (IOException ignored) {
                        // Nothing reads the sink any more.
                    }
                }
            }
        }, "rtmp-play");
        player.start();
    }

    /**
     * Stops ffmpeg and the thread that feeds the sink (which may be waiting for room in it).
     */
    @Override
    public synchronized void closeStream() {
        if (stopped) {
            return;
        }
        stopped = true;
        if (process != null) {
            process.destroy();
        }
        if (player != null) {
            player.interrupt();
        }
        handler.onRtmpStopped(url);
    }

    @Override
    public synchronized void shutdown() {
        closeStream();
        if (log != null) {
            log.delete();
            log = null;
        }
        process = null;
        handler.onRtmpDisconnected(url);
    }

    private synchronized boolean isStopped() {
        return stopped;
    }

    private String readLog() {
        try {
            process.waitFor();
            return new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).trim();
        } catch (IOException | InterruptedException e) {
            return String.valueOf(e);
        }
    }
}
