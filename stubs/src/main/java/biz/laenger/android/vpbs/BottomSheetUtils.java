/*
 * Stand-in for ViewPagerBottomSheet (biz.laenger.android.vpbs), which is not served: only the
 * members the SDK calls, built on the design library's bottom sheet.
 */
package biz.laenger.android.vpbs;

import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

public final class BottomSheetUtils {

    private BottomSheetUtils() {
    }

    /**
     * Makes the bottom sheet that holds the pager follow its current page: the sheet is the
     * nearest parent whose behavior is a ViewPagerBottomSheetBehavior.
     */
    public static void setupViewPager(final ViewPager viewPager) {
        final ViewPagerBottomSheetBehavior<?> behavior = findBehavior(viewPager);
        if (behavior == null) {
            return;
        }
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                behavior.invalidateScrollingChild(viewPager);
            }
        });
        behavior.invalidateScrollingChild(viewPager);
    }

    private static ViewPagerBottomSheetBehavior<?> findBehavior(View view) {
        for (ViewParent parent = view.getParent(); parent instanceof View; parent = parent.getParent()) {
            ViewGroup.LayoutParams params = ((View) parent).getLayoutParams();
            if (params instanceof CoordinatorLayout.LayoutParams
                    && ((CoordinatorLayout.LayoutParams) params).getBehavior() instanceof ViewPagerBottomSheetBehavior) {
                return (ViewPagerBottomSheetBehavior<?>) ((CoordinatorLayout.LayoutParams) params).getBehavior();
            }
        }
        return null;
    }
}
