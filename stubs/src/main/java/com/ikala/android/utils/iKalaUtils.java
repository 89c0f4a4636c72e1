/*
 * Stand-in for the maker's utils library (com.ikala.android.utils), which is not served: only
 * the members the SDK calls.
 */
package com.ikala.android.utils;

import android.view.View;

public final class iKalaUtils {

    private iKalaUtils() {
    }

    public static String getLogTag(String name) {
        return name.length() > 23 ? name.substring(0, 23) : name;
    }

    public static boolean isEmptyString(String value) {
        return value == null || value.isEmpty();
    }

    public static View getView(View parent, int id) {
        return parent.findViewById(id);
    }
}
