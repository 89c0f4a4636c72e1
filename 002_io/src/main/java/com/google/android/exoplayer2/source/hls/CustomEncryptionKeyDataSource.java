/*
 * Serves key and IV bytes that were packed, as uppercase hex, into the authority of a URI with a
 * custom scheme, so a key request is answered from memory. buildKeyUri encodes the bytes into such
 * a URI. open checks the scheme, decodes the authority back into bytes and wraps them in an
 * in-memory stream that read drains. getUri returns the URI from the last open.
 */
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class CustomEncryptionKeyDataSource implements DataSource {

    private InputStream inputStream;
    private Uri uri;

    public static boolean isKeySpec(DataSpec dataSpec) {
        String scheme = dataSpec.uri.getScheme();
        return scheme != null && scheme.equals("ikala");
    }

    public static Uri buildKeyUri(byte[] keyIv) {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("ikala");
        builder.authority(bytesToHex(keyIv));
        return builder.build();
    }

    @Override
    public void addTransferListener(TransferListener transferListener) {
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        if (!isKeySpec(dataSpec)) {
            // Any URI without the custom scheme is refused with an unchecked exception instead of
            // an IOException.
            throw new IllegalArgumentException("Unknown DataSpec: " + dataSpec.uri);
        }

        uri = dataSpec.uri;

        String hexKeyIv = uri.getAuthority();
        // getAuthority is null when the URI has no authority part, so there would be no hex to
        // decode.
        if (hexKeyIv == null) {
            throw new IllegalArgumentException("Empty authority");
        }

        byte [] keyIv = hexToBytes(hexKeyIv);
        inputStream = new ByteArrayInputStream(keyIv);

        // For a ByteArrayInputStream this is the whole decoded length, so 32 hex characters give
        // 16 bytes and open returns 16.
        return inputStream.available();
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        return inputStream.read(buffer, offset, readLength);
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public void close() throws IOException {
    }

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
    private static String bytesToHex(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The mask turns a signed byte into 0..255, so -1 becomes 255 and is written as "FF".
            int b = bytes[i] & 0xFF;
            chars[i * 2] = HEX_DIGITS[b >>> 4];
            chars[i * 2 + 1] = HEX_DIGITS[b & 0xF];
        }
        return new String(chars);
    }

    private static byte[] hexToBytes(String str) {
        int len = str.length();
        byte[] bytes = new byte[len / 2];
        for (int i = 0; i < len; i += 2)  {
            // Each pair of characters gives one byte, high digit first: "1A" gives (1 << 4) + 10 =
            // 26.
            bytes[i / 2] = (byte) ((Character.digit(str.charAt(i), 16) << 4)
                    + Character.digit(str.charAt(i + 1), 16));
        }
        return bytes;
    }

}
