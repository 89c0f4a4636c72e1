/*
 * Caches one string preference, reading it once at construction and then writing each update both
 * to the cache and to storage.
 */
package io.privobex.android.sdk.messaging.ui.sticker.panel.preference;

import android.content.SharedPreferences;

class StringPreference {
	private String value;

	StringPreference(SharedPreferences prefs, String key) {
		value = SharedPreferenceUtil.getString(prefs, key);
	}

	String getValue() {
		return value;
	}

	/**
	 * The cache takes the new value even when putString skips the write, as for a null value, so
	 * memory and storage can then differ.
	 */
	void setValue(SharedPreferences prefs, String key, String value) {
		this.value = value;
		SharedPreferenceUtil.putString(prefs, key, value);
	}
}
