/*
 * Holds one process-wide preference manager backed by the SharedPreferences file named
 * base_preference. init must run before getInstance, which otherwise returns null. Reads and
 * writes pass a module and a sub-module, and only the STICKER module is routed on to
 * SubModulePreferences, which caches and stores the string values.
 */
package io.privobex.android.sdk.messaging.ui.sticker.panel.preference;

import android.content.Context;
import android.content.SharedPreferences;

public class BasePreferenceManager {

	private static BasePreferenceManager instance = null;

	private SubModulePreferences subModulePreferences;

	private SharedPreferences preferences;

	public static BasePreferenceManager getInstance() {
		if (instance == null) {
		}
		return instance;

	}

	/**
	 * Creates the instance only on the first call, and later calls ignore their context.
	 */
	public static void init(Context context) {
		if (instance == null) {
			synchronized (BasePreferenceManager.class) {
				if (instance == null) {
					instance = new BasePreferenceManager(context);
				}
			}
		}
	}

	private BasePreferenceManager(Context context) {
		preferences = SharedPreferenceUtil.getPreferences(context, "base_preference");
		subModulePreferences = new SubModulePreferences(preferences);
	}

	/**
	 * Any module other than STICKER yields null.
	 */
	public String getPreference(SharedPreferenceUtil.Module module, SharedPreferenceUtil.SubModule subModule) {
		switch (module) {
			case STICKER:
				return subModulePreferences.getValue(subModule);
		}
		return null;

	}

	/**
	 * For STICKER, writes through the cached sub-module store; other modules are ignored.
	 */
	public void setPreference(SharedPreferenceUtil.Module module, SharedPreferenceUtil.SubModule subModule, String value) {
		switch (module) {
			case STICKER:
				subModulePreferences.setValue(subModule, preferences, value);
		}

	}
}
