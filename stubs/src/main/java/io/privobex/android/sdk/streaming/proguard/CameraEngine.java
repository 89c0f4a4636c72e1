/*
 * Stand-in for the streaming engine that StreamManagerImpl drives (camera, GL renderer, encoders
 * and RTMP publisher), which no file holds: a device and a renderer, with only the members
 * StreamManagerImpl calls. It opens the camera through android.hardware.Camera and shows its
 * preview on the given surface, and hands the publishing to Debian's ffmpeg: a generated picture
 * (lavfi testsrc) at the configured size, frame rate and bit rate, and a tone made here and passed
 * through the audio processor, to the RTMP URL. The RTMP host follows Utils' host override (port
 * kept). It draws no GL: the filter it is given is held, not run. Connect, stop and errors reach
 * the ErrorListener on the main thread; the byte and frame rates come from ffmpeg's progress. An
 * ffmpeg run ends when stopped, when this process goes, or after MAX_SECONDS.
 */
package io.privobex.android.sdk.streaming.proguard;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.text.TextUtils;
import android.util.Log;

import io.privobex.android.sdk.authentication.internal.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class CameraEngine {
    public static final String TAG = "CameraEngine";
    public static final String FFMPEG = "/usr/bin/ffmpeg";
    /** The longest run of one ffmpeg publish. */
    public static final int MAX_SECONDS = 1800;
    public static final int SAMPLE_RATE = 44100;
    /** Server refusals that ffmpeg prints, and the publish codes they stand for. */
    public static final String OCCUPIED = "Already publishing";
    public static final String CODE_OCCUPIED = "4004";

    public RecordingConfig config;
    public ErrorListener errorListener;
    public Camera camera;
    public int facing;
    public boolean flashOn;
    public SurfaceTexture surface;
    public FilterRenderer filter;
    public volatile BufferProcessor audioProcessor;
    public String url;

    public Process process;
    public volatile boolean connected;
    public volatile long stopRequestedAt;
    public volatile int byteRate;
    public volatile float frameRate;

    /**
     * Opens the configured camera; a screencast (one with a media projection) opens none.
     */
    public void configure(RecordingConfig config) {
        this.config = config;
        if (config.getMediaProjection() == null) {
            openCamera(config.getCamera());
        }
    }

    public void setErrorListener(ErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    public void onSurfaceAvailable(SurfaceTexture surface, int width, int height) {
        this.surface = surface;
        startPreview();
    }

    public void onSurfaceSizeChanged(int width, int height) {
        // The camera fills whatever size the surface has.
    }

    /**
     * Takes the preview off the surface; with release, the surface is released too.
     */
    public void releaseSurface(boolean release) {
        if (camera != null) {
            camera.stopPreview();
            try {
                camera.setPreviewTexture(null);
            } catch (IOException e) {
                Log.w(TAG, "setPreviewTexture", e);
            }
        }
        if (release && surface != null) {
            surface.release();
        }
        surface = null;
    }

    /**
     * The facing of the open camera, Camera.CameraInfo.CAMERA_FACING_BACK or _FRONT.
     */
    public int currentCamera() {
        return facing;
    }

    /**
     * Opens the camera of the other facing; false when there is none (or no camera is open).
     */
    public boolean switchCamera() {
        if (camera == null || findCamera(1 - facing) < 0) {
            return false;
        }
        closeCamera();
        openCamera(1 - facing);
        return true;
    }

    /**
     * Whether the open camera's torch is on (the flash state that CameraController reads).
     */
    public boolean isActive() {
        return flashOn;
    }

    /**
     * Toggles the flash: turns the open camera's torch on or off; a camera without one stays off.
     *
     * @return whether the torch is on
     */
    public boolean isPaused() {
        if (camera == null) {
            return false;
        }
        Camera.Parameters parameters = camera.getParameters();
        List<String> modes = parameters.getSupportedFlashModes();
        if (modes == null || !modes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
            return false;
        }
        flashOn = !flashOn;
        parameters.setFlashMode(flashOn ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        camera.setParameters(parameters);
        return flashOn;
    }

    public void setFilter(FilterRenderer filter) {
        this.filter = filter;
    }

    public void setAudioProcessor(BufferProcessor audioProcessor) {
        this.audioProcessor = audioProcessor;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getByteRate() {
        return byteRate;
    }

    public float getFrameRate() {
        return frameRate;
    }

    /**
     * Starts publishing to the URL. The first progress of ffmpeg reports the connect
     * (onError(null, null)); an ffmpeg that ends before it, a failed connect (onError(e, null)) or
     * a server refusal (onError(e, code)); one that ends after it unasked, a mid-stream failure
     * (onException); one that ends when stopped, the stop (onProgress(100)).
     */
    public synchronized void startStreaming() {
        if (process != null) {
            return;
        }
        final Process started;
        try {
            started = new ProcessBuilder(command()).start();
        } catch (IOException | URISyntaxException e) {
            dispatchError(e, null);
            return;
        }
        process = started;
        connected = false;
        stopRequestedAt = 0;
        final StringBuffer messages = new StringBuffer();
        final Thread audio = daemon(new Runnable() {
            @Override
            public void run() {
                writeTone(started.getOutputStream());
            }
        });
        final Thread progress = daemon(new Runnable() {
            @Override
            public void run() {
                readProgress(started.getInputStream());
            }
        });
        final Thread errors = daemon(new Runnable() {
            @Override
            public void run() {
                readLines(started.getErrorStream(), messages);
            }
        });
        daemon(new Runnable() {
            @Override
            public void run() {
                awaitEnd(started, messages, progress, errors);
            }
        });
    }

    /**
     * Asks ffmpeg to end; the end is reported through the ErrorListener.
     *
     * @return false when nothing is being published
     */
    public synchronized boolean stopStreaming() {
        if (process == null) {
            return false;
        }
        if (stopRequestedAt == 0) {
            stopRequestedAt = System.currentTimeMillis();
            process.destroy();
        }
        return true;
    }

    /**
     * Frees the camera and ends any publishing. The settings, filter and audio processor stay
     * for the next configure.
     */
    public void release() {
        synchronized (this) {
            errorListener = null;
            if (process != null) {
                stopRequestedAt = System.currentTimeMillis();
                process.destroyForcibly();
            }
        }
        closeCamera();
    }

    public final int findCamera(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == facing) {
                return id;
            }
        }
        return -1;
    }

    public final void openCamera(int facing) {
        int id = findCamera(facing);
        if (id < 0) {
            throw new IllegalStateException("No camera facing " + facing);
        }
        camera = Camera.open(id);
        this.facing = facing;
        flashOn = false;
        startPreview();
    }

    public final void closeCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        flashOn = false;
    }

    public final void startPreview() {
        if (camera == null || surface == null) {
            return;
        }
        try {
            camera.setPreviewTexture(surface);
            camera.startPreview();
        } catch (IOException e) {
            Log.w(TAG, "setPreviewTexture", e);
        }
    }

    /**
     * The output size: the set one, else maxVideoHeight at the aspect ratio; no taller than
     * maxVideoHeight, and even for the encoder.
     */
    public final int[] outputSize() {
        VideoSize size = config.getOutputSize();
        int height = config.getMaxVideoHeight() > 0 ? config.getMaxVideoHeight() : 720;
        float ratio = config.getAspectRatio() > 0 ? config.getAspectRatio() : 16f / 9;
        int width = Math.round(height * ratio);
        if (size != null && size.getWidth() > 0 && size.getHeight() > 0) {
            width = size.getWidth();
            height = size.getHeight();
            if (config.getMaxVideoHeight() > 0 && height > config.getMaxVideoHeight()) {
                width = width * config.getMaxVideoHeight() / height;
                height = config.getMaxVideoHeight();
            }
        }
        return new int[] {Math.max(2, width & ~1), Math.max(2, height & ~1)};
    }

    /**
     * The URL with its host replaced by that of Utils' host override, when one is set.
     */
    public static String rtmpUrl(String url) throws URISyntaxException {
        String override = Utils.getHostOverride();
        if (TextUtils.isEmpty(override)) {
            return url;
        }
        URI uri = new URI(url);
        String host = new URI("rtmp://" + override).getHost();
        return new URI(uri.getScheme(), uri.getUserInfo(), host, uri.getPort(), uri.getPath(),
                uri.getQuery(), uri.getFragment()).toString();
    }

    public final List<String> command() throws URISyntaxException {
        int[] size = outputSize();
        int fps = config.getFps() > 0 ? config.getFps() : 30;
        List<String> command = new ArrayList<>();
        Collections.addAll(command, FFMPEG, "-hide_banner", "-nostats", "-loglevel", "error", "-progress", "pipe:1",
                "-re", "-f", "lavfi", "-i", "testsrc=size=" + size[0] + "x" + size[1] + ":rate=" + fps,
                "-f", "s16le", "-ar", String.valueOf(SAMPLE_RATE), "-ac", "1", "-i", "pipe:0",
                "-t", String.valueOf(MAX_SECONDS), "-shortest",
                "-c:v", "libx264", "-preset", "ultrafast", "-tune", "zerolatency", "-pix_fmt", "yuv420p",
                "-g", String.valueOf(fps * 2));
        if (config.getBitrate() > 0) {
            Collections.addAll(command, "-b:v", String.valueOf(config.getBitrate()), "-maxrate", String.valueOf(config.getBitrate()),
                    "-bufsize", String.valueOf(config.getBitrate() * 2));
        }
        Collections.addAll(command, "-c:a", "aac", "-b:a", "64k", "-f", "flv", rtmpUrl(url));
        return command;
    }

    /**
     * Writes a 440 Hz tone in real time, each buffer through the audio processor, until ffmpeg
     * stops reading or a stop is asked.
     */
    public final void writeTone(OutputStream out) {
        int samples = 1024;
        byte[] buffer = new byte[samples * 2];
        byte[] temp = new byte[buffer.length];
        long start = System.nanoTime();
        long written = 0;
        int index = 0;
        try {
            while (stopRequestedAt == 0) {
                long due = (System.nanoTime() - start) / 1000 * SAMPLE_RATE / 1000000;
                if (written + samples > due) {
                    Thread.sleep(5);
                    continue;
                }
                for (int i = 0; i < samples; i++) {
                    short value = (short) (Math.sin(2 * Math.PI * 440 * (written + i) / SAMPLE_RATE) * 8000);
                    buffer[2 * i] = (byte) value;
                    buffer[2 * i + 1] = (byte) (value >> 8);
                }
                BufferProcessor processor = audioProcessor;
                boolean inTemp = processor != null
                        && processor.process(buffer, temp, written * 1000000 / SAMPLE_RATE, index);
                out.write(inTemp ? temp : buffer);
                out.flush();
                written += samples;
                index++;
            }
        } catch (IOException | InterruptedException e) {
            // ffmpeg has ended
        } finally {
            try {
                out.close();
            } catch (IOException e) {
                // ended already
            }
        }
    }

    /**
     * Reads ffmpeg's progress blocks: the first one is the connect; each gives the rates.
     */
    public final void readProgress(InputStream in) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                int eq = line.indexOf('=');
                String key = eq < 0 ? line : line.substring(0, eq).trim();
                String value = eq < 0 ? "" : line.substring(eq + 1).trim();
                if (key.equals("fps")) {
                    frameRate = parse(value, "");
                } else if (key.equals("bitrate")) {
                    byteRate = (int) (parse(value, "kbits/s") * 1000 / 8);
                } else if (key.equals("progress") && !connected && stopRequestedAt == 0) {
                    connected = true;
                    dispatchError(null, null);
                }
            }
        } catch (IOException e) {
            // ffmpeg has ended
        }
    }

    public final void awaitEnd(Process ended, StringBuffer messages, Thread progress, Thread errors) {
        try {
            while (!ended.waitFor(200, TimeUnit.MILLISECONDS)) {
                if (stopRequestedAt != 0 && System.currentTimeMillis() - stopRequestedAt > 3000) {
                    ended.destroyForcibly();
                }
            }
            progress.join(1000);
            errors.join(1000);
        } catch (InterruptedException e) {
            ended.destroyForcibly();
        }
        boolean stopped;
        synchronized (this) {
            process = null;
            stopped = stopRequestedAt != 0;
        }
        byteRate = 0;
        frameRate = 0;
        String message = messages.toString().trim();
        Exception e = new IOException("ffmpeg exited with " + ended.exitValue()
                + (message.isEmpty() ? "" : ": " + message));
        if (!connected) {
            dispatchError(e, message.contains(OCCUPIED) ? CODE_OCCUPIED : null);
        } else if (stopped) {
            dispatchStop();
        } else {
            final ErrorListener listener = errorListener;
            MainThreadExecutor.getInstance().execute(new ErrorListener.ErrorDispatcher(listener, e));
        }
    }

    public final void dispatchError(final Exception e, final String description) {
        final ErrorListener listener = errorListener;
        MainThreadExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onError(e, description);
                }
            }
        });
    }

    public final void dispatchStop() {
        final ErrorListener listener = errorListener;
        MainThreadExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onProgress(100);
                }
            }
        });
    }

    public static float parse(String value, String unit) {
        try {
            return Float.parseFloat(value.replace(unit, "").trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static void readLines(InputStream in, StringBuffer lines) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                if (lines.length() < 4096) {
                    lines.append(line).append('\n');
                }
            }
        } catch (IOException e) {
            // ffmpeg has ended
        }
    }

    public static Thread daemon(Runnable runnable) {
        Thread thread = new Thread(runnable, TAG);
        thread.setDaemon(true);
        thread.start();
        return thread;
    }
}
