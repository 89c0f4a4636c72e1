/*
 * A TextView that shrinks its font one pixel at a time until the current text fits the available
 * width. Fitting reruns when text changes, when the width changes, and on each measure pass.
 */
package io.privobex.android.sdk.messaging.ui.sticker.panel;

import android.content.Context;
import android.util.TypedValue;
import android.widget.TextView;

class AutoSizeTextView extends TextView {

    private float minTextSize;
    private float textSize;

    public AutoSizeTextView(Context context) {
        super(context);
        initTextSize();
    }

    private void initTextSize() {
        textSize = getTextSize();
        // Sizes below 35 px become 30, e.g. 20 becomes 30 and 34 becomes 30; the floor for
        // shrinking is 5.
        if (textSize < 35) {
            textSize = 30;
        }
        minTextSize = 5;
    }

    private void fitTextToWidth(String text, int width) {
        if (width > 0) {
            // Padding is subtracted; with a width of 200 and 10 padding per side, text must
            // measure at most 180.
            int availableWidth  = width - this.getPaddingLeft() - this.getPaddingRight();
            float paintSize = textSize;
            this.setTextSize(TypedValue.COMPLEX_UNIT_PX, paintSize);
            // Starting from the base size, e.g. 30, the size drops to 29, 28 and so on until the
            // text fits or reaches minTextSize; text that fits at no size above 5 is left at 5.
            while (paintSize > minTextSize && this.getPaint().measureText(text) > availableWidth) {
                paintSize--;
                if (paintSize <= minTextSize) {
                    paintSize = minTextSize;
                    break;
                }
                this.setTextSize(TypedValue.COMPLEX_UNIT_PX, paintSize);
            }
            this.setTextSize(TypedValue.COMPLEX_UNIT_PX, paintSize);
        }
    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start,
                                 final int before, final int after) {
        // Before layout getWidth is 0, so no fitting happens here.
        fitTextToWidth(text.toString(), getWidth());
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldwidth, int oldheight) {
        if (width != oldwidth) {
            fitTextToWidth(getText().toString(), width);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        fitTextToWidth(getText().toString(), parentWidth);
    }

    /**
     * Only stores the base size; it applies at the next fit.
     */
    public void setBaseTextSize(final int size) {
        textSize = size;
    }
}
