package io.privobex.android.sdk.messaging.ui.sticker.panel;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.annotation.AttrRes;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.appcompat.R;
import android.util.TypedValue;

/**
 * Resolves theme colors and builds tint color state lists from theme attributes.
 */
class ThemeColors {

    /**
     * One TypedValue per thread, reused across calls.
     */
    private static final ThreadLocal<TypedValue> typedValueCache = new ThreadLocal<>();

    static final int[] DISABLED_STATE = {-android.R.attr.state_enabled};
    static final int[] FOCUSED_STATE = {android.R.attr.state_focused};
    static final int[] ACTIVATED_STATE = {android.R.attr.state_activated};
    static final int[] PRESSED_STATE = {android.R.attr.state_pressed};
    static final int[] CHECKED_STATE = {android.R.attr.state_checked};
    static final int[] SELECTED_STATE = {android.R.attr.state_selected};
    static final int[] EMPTY_STATE = {};

    /**
     * Shared single-entry attribute array, overwritten by every resolve call; its contents count
     * only during that call.
     */
    private static final int[] tempAttrArray = new int[1];


    /**
     * Create a ColorStateList for themed colors resolved from an attribute.
     *
     * Focused, activated, pressed, checked and selected states use colorControlActivated.
     */
    public static ColorStateList createColorStateList(Context context, @AttrRes int baseColorAttr) {
        // Unset attributes resolve to 0, a fully transparent color.
        final int color = resolveColorAttr(context, baseColorAttr);
        final int activatedColor =
                resolveColorAttr(context, R.attr.colorControlActivated);
        return buildStateList(context, color, activatedColor);
    }

    private static ColorStateList buildStateList(Context context, int baseColor, int activatedColor) {
        // ColorStateList uses the first entry whose states match. Disabled comes first, so a
        // disabled view that is also pressed gets the disabled color. The empty state is last as
        // the fallback.
        final int[][] states = new int[7][];
        final int[] colors = new int[7];
        int i = 0;

        // Disabled state
        states[i] = DISABLED_STATE;
        // The disabled color always comes from colorControlNormal, not from the attribute passed
        // in.
        colors[i] = resolveDisabledColor(context, R.attr.colorControlNormal);
        i++;

        states[i] = FOCUSED_STATE;
        colors[i] = activatedColor;
        i++;

        states[i] = ACTIVATED_STATE;
        colors[i] = activatedColor;
        i++;

        states[i] = PRESSED_STATE;
        colors[i] = activatedColor;
        i++;

        states[i] = CHECKED_STATE;
        colors[i] = activatedColor;
        i++;

        states[i] = SELECTED_STATE;
        colors[i] = activatedColor;
        i++;

        // Default enabled state
        states[i] = EMPTY_STATE;
        colors[i] = baseColor;

        return new ColorStateList(states, colors);
    }


    /**
     * Resolves the disabled color of a theme color attribute.
     */
    public static int resolveDisabledColor(Context context, int themeColorAttr) {
        final ColorStateList csl = resolveColorStateList(context, themeColorAttr);
        if (csl != null && csl.isStateful()) {
            // If the CSL is valid and stateful, return its color for the disabled state
            return csl.getColorForState(DISABLED_STATE, csl.getDefaultColor());
        } else {
            // Else, we'll try and resolve the value as a color

            final TypedValue tv = obtainTypedValue();
            // The alpha factor is read into the reused per-thread TypedValue.
            context.getTheme().resolveAttribute(android.R.attr.disabledAlpha, tv, true);

            // Now return the theme color with the proper disabled alpha value
            float disabledAlpha = tv.getFloat();
            return applyAlpha(context, themeColorAttr, disabledAlpha);
        }
    }


    /**
     * Returns a per-thread reusable TypedValue.
     */
    private static TypedValue obtainTypedValue() {
        TypedValue tv = typedValueCache.get();
        if (tv == null) {
            tv = new TypedValue();
            typedValueCache.set(tv);
        }
        return tv;
    }


    /**
     * Resolves a color attribute of the context's theme, 0 if it is not set.
     */
    public static int resolveColorAttr(final Context context, final int attributeId) {
        tempAttrArray[0] = attributeId;
        final TypedArray data = context.obtainStyledAttributes(null, tempAttrArray);
        try {
            // 0 when the attribute is not set.
            return data.getColor(0, 0);
        } finally {
            data.recycle();
        }
    }


    /**
     * Resolves a color attribute and scales its alpha by the given factor.
     */
    static int applyAlpha(Context context, int attr, float alpha) {
        final int color = resolveColorAttr(context, attr);
        final int originalAlpha = Color.alpha(color);
        // Scales the existing alpha, e.g. 255 with a factor of 0.5 gives round(127.5) = 128.
        return ColorUtils.setAlphaComponent(color, Math.round(originalAlpha * alpha));
    }


    /**
     * Resolves a color state list attribute of the context's theme.
     */
    public static ColorStateList resolveColorStateList(final Context context, final int attributeId) {
        tempAttrArray[0] = attributeId;
        final TypedArray data = context.obtainStyledAttributes(null, tempAttrArray);
        try {
            // Null when the theme does not define the attribute; resolveDisabledColor handles that
            // case.
            return data.getColorStateList(0);
        } finally {
            data.recycle();
        }
    }

}
