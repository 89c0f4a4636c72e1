/*
 * Stand-in for the maker's utils library (com.ikala.android.utils), which is not served: only
 * the members the SDK calls.
 */
package com.ikala.android.utils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JSON getters that return a default instead of throwing when a value is missing or of another
 * type.
 */
public final class iKalaJSONUtil {

    private iKalaJSONUtil() {
    }

    public static JSONArray getJSONArray(JSONObject object, String key) {
        return object == null ? null : object.optJSONArray(key);
    }

    public static JSONObject getJSONObject(JSONObject object, String key) {
        return object == null ? null : object.optJSONObject(key);
    }

    public static Object getObjectFromJSONArray(JSONArray array, int index) {
        return array == null ? null : array.opt(index);
    }

    public static JSONObject getJSONObjectFromJSONArray(JSONArray array, int index) {
        return array == null ? null : array.optJSONObject(index);
    }

    public static int getJSONInt(JSONObject object, String key) {
        return getJSONInt(object, key, 0);
    }

    public static int getJSONInt(JSONObject object, String key, int defaultValue) {
        return object == null ? defaultValue : object.optInt(key, defaultValue);
    }

    public static String getJSONString(JSONObject object, String key) {
        return getJSONString(object, key, null);
    }

    public static String getJSONString(JSONObject object, String key, String defaultValue) {
        return getJSONString(object, key, defaultValue, true);
    }

    /**
     * With allowNull false, a JSON null counts as missing and gives the default.
     */
    public static String getJSONString(JSONObject object, String key, String defaultValue, boolean allowNull) {
        if (object == null || !object.has(key)) {
            return defaultValue;
        }
        if (object.isNull(key)) {
            return allowNull ? null : defaultValue;
        }
        return object.optString(key, defaultValue);
    }
}
