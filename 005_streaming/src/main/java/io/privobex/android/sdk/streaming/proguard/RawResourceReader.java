/*
 * Reads a raw resource as text, one line at a time, ending each line with '\n'. So "a\r\nb" gives
 * "a\nb\n" and an empty resource gives an empty string. A null context or an IOException while
 * reading gives null. The try block closes the reader, which also closes the stream.
 */
package io.privobex.android.sdk.streaming.proguard;

import android.content.Context;

import androidx.annotation.RawRes;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class RawResourceReader {
    public static String readRawResource(Context ctx, @RawRes int resId) {
        if (ctx == null) {
            return null;
        }
        InputStream inputStream = ctx.getResources().openRawResource(resId);
        InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
        StringBuilder stringBuilder = new StringBuilder();
        try (bufferedReader) {
            String nextLine;
            while ((nextLine = bufferedReader.readLine()) != null) {
                stringBuilder.append(nextLine);
                stringBuilder.append('\n');
            }
        } catch (IOException e) {
            return null;
        }
        return stringBuilder.toString();
    }
}
