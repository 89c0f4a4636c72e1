/*
 * Integration tests that need ffmpeg on the path and an RTMP server at
 * LiveService.RTMP_SERVER_URL. One test publishes a generated 30-second stream and checks that
 * RtmpDataSource returns an FLV byte stream containing both video and audio tags. The other checks
 * that a refused connection surfaces as an IOException.
 */
package io.privobex.android.sdk.media.rtmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import io.privobex.cloud.LiveService;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A stream that ffmpeg publishes to the local nginx-rtmp server (stubs/nginx-rtmp.conf), read
 * back through the factory and RtmpDataSource.
 */
@RunWith(RobolectricTestRunner.class)
public class RtmpDataSourceTest {

    @Test
    public void readsAnRtmpStreamAsFlv() throws Exception {
        // nanoTime makes the stream name unique for each run, so a stream left over from an
        // earlier run cannot be read by mistake.
        String url = LiveService.RTMP_SERVER_URL + "/stream-" + System.nanoTime();
        // -re paces output at real time, and -g 10 puts a keyframe every 10 frames, one per second
        // at 10 fps. The process is destroyed in finally whether or not reading succeeds.
        Process publisher = new ProcessBuilder("ffmpeg", "-nostdin", "-loglevel", "error", "-re",
                "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10", "-f", "lavfi", "-i", "sine=sample_rate=22050",
                "-t", "30", "-c:v", "libx264", "-preset", "ultrafast", "-tune", "zerolatency", "-g", "10",
                "-c:a", "aac", "-b:a", "32k", "-f", "flv", url)
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        DataSource source = new RtmpDataSource.RtmpDataSourceFactory().createDataSource();
        byte[] flv = new byte[32 * 1024];
        int length = 0;
        try {
            // An RTMP stream has no known length, so open returns C.LENGTH_UNSET.
            assertEquals(C.LENGTH_UNSET, source.open(new DataSpec(Uri.parse(url))));
            // Reads until the 32 KB buffer is full or the source ends; the assertion below
            // requires the buffer to be filled.
            for (int n; length < flv.length && (n = source.read(flv, length, flv.length - length)) != C.RESULT_END_OF_INPUT; ) {
                length += n;
            }
        } finally {
            source.close();
            publisher.destroy();
        }
        assertEquals(flv.length, length);
        // The FLV header with audio and video, then tags: an AVC video tag and an audio tag come.
        assertEquals("FLV", new String(flv, 0, 3, StandardCharsets.US_ASCII));
        // In the flags byte at offset 4, bit 0 marks video and bit 2 marks audio, so 0x05 means
        // both.
        assertEquals(0x05, flv[4]);
        boolean video = false;
        boolean audio = false;
        // Tags start at 13, after the 9-byte header and the 4-byte previous-tag size. Each tag has
        // 11 header bytes plus its data size, followed by another 4-byte size, so the next tag
        // starts at tag + 11 + size + 4. The bound stops before a tag whose header is cut off at
        // the end of the buffer.
        for (int tag = 13; tag + 11 < length; tag += 11 + size(flv, tag + 1) + 4) {
            // Tag type 9 is video, and codec id 7 in the low nibble of its first data byte is AVC;
            // tag type 8 is audio.
            video |= flv[tag] == 9 && (flv[tag + 11] & 0x0F) == 7;
            audio |= flv[tag] == 8;
        }
        assertTrue(video && audio);
    }

    @Test
    public void aRefusedStreamFailsToOpen() throws Exception {
        // nginx-rtmp has no application of that name and closes the connection.
        DataSource source = new RtmpDataSource.RtmpDataSourceFactory().createDataSource();
        try {
            source.open(new DataSpec(Uri.parse("rtmp://127.0.0.1:1935/none/stream")));
            fail("opened");
        } catch (IOException expected) {
            // as ExoPlayer expects of a source that can't open
        } finally {
            source.close();
        }
    }

    private static int size(byte[] b, int at) {
        // The data size is a 24-bit big-endian field; masking each byte with 0xFF stops sign
        // extension for bytes above 127.
        return (b[at] & 0xFF) << 16 | (b[at + 1] & 0xFF) << 8 | (b[at + 2] & 0xFF);
    }
}
