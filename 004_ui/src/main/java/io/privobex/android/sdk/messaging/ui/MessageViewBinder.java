/*
 * Static helpers that fill a message row's name, avatar, text and time, each delegating to
 * ViewUtils. Only the nickname adds a step of its own: it reads a theme colour and passes it as
 * the fallback.
 */
package io.privobex.android.sdk.messaging.ui;

import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.TextView;

import io.privobex.android.sdk.messaging.Message;

/**
 * Fills the views of a message row.
 */
class MessageViewBinder {

    private MessageViewBinder() {
    }

    /**
     * The creator's name, in the role's colour, or else the theme's primary text colour.
     */
    static void bindNickname(TextView textView, Message message) {
        // textColorPrimary is read from the view's context on each bind, with black when the theme
        // has none. The array is recycled before the label is set.
        TypedArray a = textView.getContext().obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        int color = a.getColor(0, Color.BLACK);
        a.recycle();
        ViewUtils.setCreatorLabel(textView, message, color);
    }

    static void bindAvatar(ImageView imageView, Message message, Drawable defaultAvatar) {
        ViewUtils.loadAvatar(imageView, message, defaultAvatar, true);
    }

    static void bindMessage(TextView textView, Message message) {
        ViewUtils.renderStickers(textView, message);
    }

    static void bindTime(TextView textView, Message message) {
        ViewUtils.setTimestamp(textView, message, true);
    }
}
