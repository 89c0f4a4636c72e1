/*
 * Static helpers that open a SharedPreferences file and read or write string values, tolerating a
 * null context or preferences object rather than throwing. With a null context callers get null
 * preferences, and the string helpers then fall back to an empty string or do nothing.
 */
package io.privobex.android.sdk.messaging.ui.sticker.panel.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

public class SharedPreferenceUtil {
	/**
	 * The different modules that share different logics.
	 */
	public enum Module {
		STICKER
	}

	/**
	 * Indicates the sub module that used to identify using key.
	 */
	public enum SubModule {
		HISTORY_STICKERS_MAPPING,
		NONE
	}

	public static SharedPreferences getPreferences(Context context, String preferenceName) {
		int mode = Context.MODE_PRIVATE;
		// Adds MODE_MULTI_PROCESS on API levels above FROYO.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
			mode |= Context.MODE_MULTI_PROCESS;
		}
		SharedPreferences preference = null;
		if (null != context) {
			preference = context.getSharedPreferences(preferenceName, mode);
		}
		return preference;
	}

	/**
	 * A missing key gives the empty string, so absent and empty values look the same to callers.
	 */
	public static String getString(SharedPreferences preferences, String key) {
		String value = "";
		if (null != preferences) {
			value = preferences.getString(key, "");
		}
		return value;
	}

	/**
	 * A null or empty key, or a null value, skips the write, so a stored value cannot be removed
	 * through this method; apply saves asynchronously.
	 */
	public static void putString(SharedPreferences preferences, String key, String value) {
		if (null == key || 0 == key.length()) {
			return;
		}

		if (null == value) {
			return;
		}

		if (null != preferences) {
			SharedPreferences.Editor editor = preferences.edit();
			if (null != editor) {
				editor.putString(key, value);
				editor.apply();
			}
		}
	}
}
