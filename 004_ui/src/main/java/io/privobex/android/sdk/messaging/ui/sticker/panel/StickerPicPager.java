/*
 * Sticker tab strip whose tab icons come from URLs. loadTabIcon adds a tab with a placeholder
 * resource icon, then downloads the image with Glide. It replaces the icon with a selector showing
 * the full-color image when selected and a greyscale copy otherwise. If only one tab exists when
 * an icon arrives, tab 0 is selected.
 */
package io.privobex.android.sdk.messaging.ui.sticker.panel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.annotation.DrawableRes;
import android.support.design.widget.TabLayout;
import android.util.AttributeSet;
import android.view.View;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import io.privobex.android.sdk.base.internal.Utils;
import io.privobex.android.sdk.messaging.ui.R;

class StickerPicPager extends StickerTabContainer {

    public StickerPicPager(Context context) {
        super(context);
    }

    public StickerPicPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getViewPagerId() {
        return R.id.sticker_pic_view_pager;
    }

    void loadTabIcon(String url, @DrawableRes int placeHolder, View view) {
        addTabWithResourceIcon(placeHolder, R.layout.sticker_tab_icon, view);
        // The tab at the end of the layout is taken as this icon's tab, captured before the
        // asynchronous load.
        final TabLayout.Tab tab = getTabLayout().getTabAt(getTabLayout().getTabCount() - 1);
        Glide.with(getContext())
                .asBitmap()
                .load(Utils.getGlideUrl(url))
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                        // The load can finish after the tab layout is gone, in which case the icon
                        // is dropped.
                        if (getTabLayout() == null) {
                            return;
                        }
                        Bitmap disable = desaturate(bitmap);
                        StateListDrawable selector = new StateListDrawable();
                        // Order matters: StateListDrawable uses the first matching state, and
                        // EMPTY_STATE_SET matches everything, so the selected state must be added
                        // first.
                        selector.addState(SELECTED_STATE_SET,
                                new BitmapDrawable(getResources(), bitmap));
                        selector.addState(EMPTY_STATE_SET,
                                new BitmapDrawable(getResources(), disable));
                        tab.setIcon(selector);

                        if (getTabLayout().getTabCount() == 1) {
                            selectTab(0);
                        }
                    }
                });
    }

    /**
     * Redraws the bitmap into a new one of the same size and config through a saturation-0 color
     * matrix, giving a greyscale copy.
     */
    private static Bitmap desaturate(Bitmap bitmap) {
        final int height = bitmap.getHeight();
        Bitmap desaturated = Bitmap.createBitmap(
                bitmap.getWidth(),
                height,
                bitmap.getConfig()
        );
        Canvas canvas = new Canvas(desaturated);
        Paint paint = new Paint();
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0f);
        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
        paint.setColorFilter(filter);
        canvas.drawBitmap(bitmap, 0, 0, paint);

        return desaturated;
    }
}
