/*
 * Callback for a click on a RecyclerView item, passing its view holder, the clicked view and a
 * position.
 */
package io.privobex.android.sdk.messaging.ui.sticker.panel.listener;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public interface OnRecyclerItemClickListener {
    void onItemClick(RecyclerView.ViewHolder holder, View view, int position);

}
