/*
 * Stand-in for ViewPagerBottomSheet (biz.laenger.android.vpbs), which is not served: only the
 * members the SDK calls, built on the design library's bottom sheet.
 */
package biz.laenger.android.vpbs;

import android.content.Context;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.view.ScrollingView;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;

/**
 * A bottom sheet behavior whose nested scrolling follows the current page of a ViewPager inside
 * the sheet. The design library's behavior drags the sheet with the first nested-scrolling view it
 * finds when it lays the sheet out; here only the current page's scrolling views take part, and
 * the sheet is laid out again when the page changes.
 */
public class ViewPagerBottomSheetBehavior<V extends View> extends BottomSheetBehavior<V> {

    public ViewPagerBottomSheetBehavior() {
    }

    public ViewPagerBottomSheetBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Lets only the scrolling views of the pager's current page scroll the sheet.
     */
    void invalidateScrollingChild(ViewPager viewPager) {
        for (int i = 0; i < viewPager.getChildCount(); i++) {
            View page = viewPager.getChildAt(i);
            ViewPager.LayoutParams params = (ViewPager.LayoutParams) page.getLayoutParams();
            if (!params.isDecor) {
                // The library only picks the current page's scrolling view as the sheet's
                // scrolling child. This stub also turns nested scrolling off in the scrolling
                // views of every other page, so their own setting changes.
                setNestedScrolling(page, positionOf(params) == viewPager.getCurrentItem());
            }
        }
        viewPager.requestLayout();
    }

    private static void setNestedScrolling(View view, boolean enabled) {
        if (view instanceof ScrollingView) {
            view.setNestedScrollingEnabled(enabled);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setNestedScrolling(group.getChildAt(i), enabled);
            }
        }
    }

    /**
     * The adapter position ViewPager keeps in its LayoutParams (a field it doesn't expose).
     */
    private static int positionOf(ViewPager.LayoutParams params) {
        try {
            Field position = ViewPager.LayoutParams.class.getDeclaredField("position");
            position.setAccessible(true);
            return position.getInt(params);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
