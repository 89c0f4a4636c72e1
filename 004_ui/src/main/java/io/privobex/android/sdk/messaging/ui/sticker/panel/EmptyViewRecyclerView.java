/*
 * A RecyclerView that shows a separate empty view whenever its adapter is missing or has no items.
 * An observer registered on the current adapter reruns the visibility check after every change,
 * insert, remove and full data change. Setting the adapter or the empty view also triggers the
 * check.
 */
package io.privobex.android.sdk.messaging.ui.sticker.panel;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

class EmptyViewRecyclerView extends RecyclerView {

    private View emptyView;

    /**
     * One observer instance, moved from adapter to adapter by setAdapter.
     */
    RecyclerView.AdapterDataObserver dataObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            super.onItemRangeChanged(positionStart, itemCount);
            updateEmptyView();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
            super.onItemRangeChanged(positionStart, itemCount, payload);
            updateEmptyView();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            super.onItemRangeInserted(positionStart, itemCount);
            updateEmptyView();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            super.onItemRangeRemoved(positionStart, itemCount);
            updateEmptyView();
        }

        @Override
        public void onChanged() {
            super.onChanged();
            updateEmptyView();
        }
    };

    public EmptyViewRecyclerView(Context context) {
        super(context);
    }

    public EmptyViewRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmptyViewRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(Adapter adapter) {
        final Adapter oldAdapter = getAdapter();
        // Unregistering from the old adapter stops its later changes from driving this view's
        // empty state.
        if (oldAdapter != null) {
            oldAdapter.unregisterAdapterDataObserver(dataObserver);
        }
        super.setAdapter(adapter);
        // With a null adapter no check runs here, so the empty view keeps its last visibility
        // until setEmptyView or another update.
        if (adapter != null) {
            adapter.registerAdapterDataObserver(dataObserver);
            updateEmptyView();
        }
    }

    public void setEmptyView(View view) {
        emptyView = view;
        updateEmptyView();
    }

    public void updateEmptyView() {
        if (emptyView == null) {
            return;
        }
        Adapter adapter = getAdapter();
        // GONE rather than INVISIBLE, so the empty view takes no layout space while items exist.
        if (adapter == null || adapter.getItemCount() <= 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }
}
