/*
 * Reads the theme's divider drawable through ATTRS and passes it to DividerDecoration as the row
 * separator.
 */
package io.privobex.android.sdk.messaging.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

/**
 * Divides message rows with the theme's list divider.
 */
class MessageItemDecoration extends DividerDecoration {

    MessageItemDecoration(Context context) {
        super(listDivider(context));
    }

    private static Drawable listDivider(Context context) {
        // Only index 0 of ATTRS is read, and the TypedArray is recycled before the drawable is
        // returned.
        TypedArray a = context.obtainStyledAttributes(ATTRS);
        Drawable divider = a.getDrawable(0);
        a.recycle();
        return divider;
    }
}
