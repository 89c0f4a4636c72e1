/*
 * Widens an ImageSpan by a padding on both sides. getSize reports the image width plus twice the
 * padding, and draw shifts the image right by one padding, which leaves equal space before and
 * after it.
 */
package io.privobex.android.sdk.messaging.ui.sticker;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

/**
 * An image span with blank space of horizontalPadding on each side of the image.
 */
class StickerImageSpan extends ImageSpan {
    private final int horizontalPadding;

    StickerImageSpan(Drawable drawable, int verticalAlignment, int horizontalPadding) {
        super(drawable, verticalAlignment);
        this.horizontalPadding = horizontalPadding;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        // With a 40 px image and a padding of 4, the span takes 48 px and the image is drawn from
        // x + 4 to x + 44.
        return super.getSize(paint, text, start, end, fm) + 2 * horizontalPadding;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y,
            int bottom, Paint paint) {
        super.draw(canvas, text, start, end, x + horizontalPadding, top, y, bottom, paint);
    }
}
