package io.privobex.android.sdk.messaging.ui.sticker.panel;

import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.privobex.android.sdk.messaging.ui.R;
import io.privobex.android.sdk.messaging.ui.sticker.panel.listener.OnRecyclerItemClickListener;

/**
 * RecyclerView adapter that shows an array of words as one-line, centered text buttons in a grid,
 * one cell per element. A tap forwards the holder, the view and the layout position to the click
 * listener; StickerPanelDialog closes on such a tap without sending a sticker.
 */
class StickerWordsAdapter extends RecyclerView.Adapter<StickerWordsAdapter.StickerWordViewHolder> {
    private int padding;
    private String[] words;
    private OnRecyclerItemClickListener clickListener;

    StickerWordsAdapter(String[] words, int padding, OnRecyclerItemClickListener clickListener) {
        this.words = words;
        this.padding = padding;
        this.clickListener = clickListener;
    }

    @Override
    public int getItemCount() {
        return this.words.length;
    }

    @Override
    public void onBindViewHolder(StickerWordViewHolder holder, int position) {
        bindWord(holder, position);
    }

    @Override
    public StickerWordViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createWordViewHolder(parent, viewType);
    }

    public StickerWordViewHolder createWordViewHolder(ViewGroup parent, int viewType) {
        AutoSizeTextView textView = new AutoSizeTextView(parent.getContext());
        textView.setLayoutParams(new GridLayoutManager.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The constructor's padding value is used as the base text size of the auto-sizing view.
        textView.setBaseTextSize(padding);
        textView.setGravity(Gravity.CENTER);
        textView.setMaxLines(1);
        textView.setBackgroundResource(R.drawable.sticker_words_grid_button);
        textView.setHorizontallyScrolling(false);
        // Not focusable, so a tap fires the click directly.
        textView.setFocusable(false);
        textView.setFocusableInTouchMode(false);
        textView.setTextColor(ContextCompat.getColor(parent.getContext(), R.color.sticker_pic_tab_pager_sticker_words));
        return new StickerWordViewHolder(textView, clickListener);
    }

    /**
     * position must lie within the words array.
     */
    public void bindWord(StickerWordViewHolder holder, int position) {
        ((TextView) holder.itemView).setText(this.words[position]);
    }

    static class StickerWordViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final OnRecyclerItemClickListener clickListener;

        public StickerWordViewHolder(View itemView, OnRecyclerItemClickListener listener) {
            super(itemView);
            this.clickListener = listener;
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The holder itself is passed so the listener can tell word taps from picture taps by
            // its type.
            clickListener.onItemClick(this, v, getLayoutPosition());
        }
    }
}
