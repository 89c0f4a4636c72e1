/*
 * Tests that CustomEncryptionKeyDataSource serves key bytes encoded in its own URI. After
 * buildKeyUri, open reports the key's length, one read returns all the bytes, and the next read
 * reports end of input. URIs of other forms are refused by both isKeySpec and open.
 */
package com.google.android.exoplayer2.source.hls;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Key bytes carried in the key URI. */
@RunWith(RobolectricTestRunner.class)
public class CustomEncryptionKeyDataSourceTest {

    @Test
    public void aKeyUriReadsBackItsBytes() throws Exception {
        byte[] keyIv = {116, 50, -62, 38, -74, -128, 99, 40};
        Uri uri = CustomEncryptionKeyDataSource.buildKeyUri(keyIv);
        CustomEncryptionKeyDataSource source = new CustomEncryptionKeyDataSource();
        assertEquals(keyIv.length, source.open(new DataSpec(uri)));
        assertEquals(uri, source.getUri());
        // The buffer is larger than the key, so the returned length shows the source stops at the
        // key's end rather than filling the buffer.
        byte[] read = new byte[64];
        assertEquals(keyIv.length, source.read(read, 0, read.length));
        assertEquals(C.RESULT_END_OF_INPUT, source.read(read, 0, read.length));
        source.close();
        assertArrayEquals(keyIv, Arrays.copyOf(read, keyIv.length));
    }

    @Test
    public void aUriOfAnotherSchemeIsRefused() throws Exception {
        DataSpec other = new DataSpec(Uri.parse("https://keys.example/0011"));
        assertFalse(CustomEncryptionKeyDataSource.isKeySpec(other));
        // A bare string without a scheme is refused too, so only the key URI form is accepted.
        assertFalse(CustomEncryptionKeyDataSource.isKeySpec(new DataSpec(Uri.parse("0011"))));
        try {
            new CustomEncryptionKeyDataSource().open(other);
            fail();
        } catch (IllegalArgumentException expected) {
            // Not a key URI.
        }
    }
}
