/*
 * Maps sticker sub-modules to their stored values, where only HISTORY_STICKERS_MAPPING has a
 * backing StringPreference under a fixed key. Reads return the value cached when this object was
 * built.
 */
package io.privobex.android.sdk.messaging.ui.sticker.panel.preference;

import android.content.SharedPreferences;

class SubModulePreferences {
	private final static String HISTORY_STICKERS_MAPPING_KEY = "key_history_stickers_mapping";

	private StringPreference historyStore;

	SubModulePreferences(SharedPreferences prefs) {
		historyStore = new StringPreference(prefs, HISTORY_STICKERS_MAPPING_KEY);
	}

	/**
	 * NONE yields null.
	 */
	String getValue(SharedPreferenceUtil.SubModule subModule) {
		switch (subModule) {
			case HISTORY_STICKERS_MAPPING:
				return historyStore.getValue();
		}
		return null;
	}

	/**
	 * The key is fixed here, so callers choose only the sub-module; NONE is ignored.
	 */
	void setValue(SharedPreferenceUtil.SubModule subModule,
			SharedPreferences prefs, String value) {
		switch (subModule) {
			case HISTORY_STICKERS_MAPPING:
				historyStore.setValue(prefs, HISTORY_STICKERS_MAPPING_KEY, value);
		}
	}
}
