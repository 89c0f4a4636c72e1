/*
 * A RecyclerView that shows a top and bottom ImageView mask whenever the first or last visible
 * item is cut off at that edge. setMasks installs the masks and a single scroll listener; the
 * masks update only on scroll events, and the layout manager must be a LinearLayoutManager for the
 * cast.
 */
package io.privobex.android.sdk.messaging.ui.sticker.panel;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.widget.ImageView;

class RecyclerViewMaskSupport extends EmptyViewRecyclerView {

    private ImageView topMask;
    private ImageView bottomMask;
    private ScrollMaskListener scrollListener;

    public RecyclerViewMaskSupport(Context context) {
        super(context);
    }

    public RecyclerViewMaskSupport(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecyclerViewMaskSupport(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setMasks(ImageView topMask, ImageView bottomMask) {
        this.topMask = topMask;
        this.bottomMask = bottomMask;
        // Raises both masks above their siblings so they draw over the list.
        this.topMask.bringToFront();
        this.bottomMask.bringToFront();
        // Guarded so repeated setMasks calls do not stack scroll listeners; later calls just swap
        // the mask views.
        if (scrollListener == null) {
            scrollListener = new ScrollMaskListener();
            this.addOnScrollListener(scrollListener);
        }
    }

    public class ScrollMaskListener extends RecyclerView.OnScrollListener {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            updateMaskVisibility((LinearLayoutManager) getLayoutManager());
        }
    }

    private void updateMaskVisibility(LinearLayoutManager layoutManager) {
        int firstVisible = layoutManager.findFirstVisibleItemPosition();
        // NO_POSITION means no item is laid out, and the masks are left as they are.
        if (firstVisible == NO_POSITION) {
            return;
        }
        int startComplete = layoutManager.findFirstCompletelyVisibleItemPosition();
        // A partly shown first item makes these differ, e.g. first visible 3 and first complete 4,
        // so the top mask shows; when no item is fully visible the complete position is
        // NO_POSITION, which also shows it.
        if (firstVisible != startComplete) {
            if (topMask.getVisibility() != VISIBLE) {
                topMask.setVisibility(VISIBLE);
            }
        } else {
            // INVISIBLE keeps the mask's layout space; visibility is set only when it changes.
            if (topMask.getVisibility() != INVISIBLE) {
                topMask.setVisibility(INVISIBLE);
            }
        }

        int lastVisible = layoutManager.findLastVisibleItemPosition();
        int lastComplete = layoutManager.findLastCompletelyVisibleItemPosition();
        if (lastVisible != lastComplete) {
            if (bottomMask.getVisibility() != VISIBLE) {
                bottomMask.setVisibility(VISIBLE);
            }
        } else {
            if (bottomMask.getVisibility() != INVISIBLE) {
                bottomMask.setVisibility(INVISIBLE);
            }
        }
    }
}
