/*
 * Holds one stream measurement, an integer bitrate and a float frame rate; the no-argument
 * constructor leaves both at zero.
 */
package io.privobex.android.sdk.streaming;

/**
 * StreamStatsReport.
 */
public class StreamStatsReport {

    public StreamStatsReport() {

    }

    public StreamStatsReport(int bitrate, float fps) {
        this.bitrate = bitrate;
        this.fps = fps;
    }

    public int bitrate;
    public float fps;

    public int getBitrate() {
        return bitrate;
    }

    public float getFps() {
        return fps;
    }
}
