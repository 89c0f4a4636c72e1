/*
 * Reserves space between the rows of a RecyclerView and paints a divider drawable there, for lists
 * laid out by a LinearLayoutManager. getItemOffsets pushes each row apart by the drawable's
 * thickness, and onDraw paints it into the gaps. Orientation is read from the layout manager on
 * every call, so one instance follows orientation changes. A null drawable turns off both steps.
 * In vertical lists the divider starts after a row's avatar column, if that row has one.
 */
package io.privobex.android.sdk.messaging.ui;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

class DividerDecoration extends RecyclerView.ItemDecoration {
    static final int[] ATTRS = new int[]{
            android.R.attr.listDivider
    };
    private Drawable divider;

    public DividerDecoration(Drawable divider) {
        this.divider = divider;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (divider == null) {
            return;
        }

        if (getOrientation(parent) == LinearLayoutManager.VERTICAL) {
            // Every row, the last one included, gets a bottom offset equal to the divider's
            // intrinsic height, so rows sit exactly one divider apart.
            outRect.set(0, 0, 0, divider.getIntrinsicHeight());
        } else {
            outRect.set(0, 0, divider.getIntrinsicWidth(), 0);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (divider == null) {
            // With no divider there is nothing to paint, so only the default drawing runs.
            super.onDraw(c, parent, state);
            return;
        }

        if (getOrientation(parent) == LinearLayoutManager.VERTICAL) {
            drawVertical(c, parent);
        } else {
            drawHorizontal(c, parent);
        }
    }

    public void drawVertical(Canvas c, RecyclerView parent) {
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();

        final int childCount = parent.getChildCount();
        // The loop stops one short of the child count, so no divider is painted under the last
        // attached child. With zero or one child nothing is drawn.
        for (int i = 0; i < childCount - 1; i++) {
            final View child = parent.getChildAt(i);

            final View avatarColumn = child.findViewById(R.id.avatarColumn);
            // The shift indents the divider past the avatar. For example, left padding 16 and an
            // avatar column 48 wide give a divider that starts at x = 64.
            final int shift = avatarColumn != null ? avatarColumn.getWidth() : 0;

            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)
                    child.getLayoutParams();
            // Adding the bottom margin and the rounded translationY keeps the divider attached to
            // a row that is moving in an item animation.
            final int top = child.getBottom() + params.bottomMargin +
                    Math.round(ViewCompat.getTranslationY(child));
            final int bottom = top + divider.getIntrinsicHeight();
            divider.setBounds(left + shift, top, right, bottom);
            divider.draw(c);
        }
    }

    public void drawHorizontal(Canvas c, RecyclerView parent) {
        final int top = parent.getPaddingTop();
        final int bottom = parent.getHeight() - parent.getPaddingBottom();

        final int childCount = parent.getChildCount();
        // Unlike the vertical case, a divider is drawn after every child, the last one included.
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)
                    child.getLayoutParams();
            final int left = child.getRight() + params.rightMargin +
                    Math.round(ViewCompat.getTranslationX(child));
            final int right = left + divider.getIntrinsicWidth();
            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }

    /**
     * A RecyclerView with no layout manager also throws here, because instanceof is false for
     * null.
     */
    private int getOrientation(RecyclerView parent) {
        if (parent.getLayoutManager() instanceof LinearLayoutManager) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) parent.getLayoutManager();
            return layoutManager.getOrientation();
        } else {
            throw new IllegalStateException(
                    "DividerItemDecoration can only be used with a LinearLayoutManager.");
        }
    }
}
