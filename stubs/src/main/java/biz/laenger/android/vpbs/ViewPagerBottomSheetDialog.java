/*
 * Stand-in for ViewPagerBottomSheet (biz.laenger.android.vpbs), which is not served: only the
 * members the SDK calls, built on the design library's bottom sheet.
 */
package biz.laenger.android.vpbs;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.CoordinatorLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * The design library's bottom sheet dialog with a ViewPagerBottomSheetBehavior on its sheet,
 * hideable (dragging it away cancels the dialog) as the design library's is while cancelable.
 */
public class ViewPagerBottomSheetDialog extends BottomSheetDialog {

    public ViewPagerBottomSheetDialog(@NonNull Context context, int theme) {
        super(context, theme);
    }

    @Override
    public void setContentView(int layoutResId) {
        super.setContentView(layoutResId);
        useViewPagerBehavior();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        useViewPagerBehavior();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        useViewPagerBehavior();
    }

    private void useViewPagerBehavior() {
        FrameLayout sheet = findViewById(android.support.design.R.id.design_bottom_sheet);
        ViewPagerBottomSheetBehavior<FrameLayout> behavior = new ViewPagerBottomSheetBehavior<>();
        // Here the sheet stays hideable even after setCancelable(false), because that call reaches
        // only the design library's behavior, which this one replaces; in the library's dialog,
        // that call makes the sheet not hideable.
        behavior.setHideable(true);
        behavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    cancel();
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
            }
        });
        ((CoordinatorLayout.LayoutParams) sheet.getLayoutParams()).setBehavior(behavior);
    }
}
