package io.privobex.android.sdk.messaging.ui.sticker.panel;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;

import io.privobex.android.sdk.base.internal.Utils;
import io.privobex.android.sdk.messaging.ui.R;
import io.privobex.android.sdk.messaging.ui.ViewUtils;
import io.privobex.android.sdk.messaging.ui.sticker.panel.listener.OnRecyclerItemClickListener;
import io.privobex.android.sdk.messaging.ui.sticker.panel.listener.StickerListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * RecyclerView adapter for one page of sticker images: it shows the keys of a list in order and
 * loads each key's URL from a map with Glide, using a default sticker drawable as both placeholder
 * and error image. It keeps the map and list it is given rather than copies, so the recent page
 * reflects changes made by StickerPanelAdapter, whose insertions and removals arrive through
 * historyListener as item notifications. Cell size follows the orientation and column count, and
 * each click is passed with the holder's layout position to the OnRecyclerItemClickListener.
 */
class StickerPicAdapter extends RecyclerView.Adapter<StickerPicAdapter.StickerPicViewHolder> {

    private final int padding;
    private final int verticalPadding;
    /**
     * Portrait: square cells of screen width divided by the column count; landscape: match the
     * grid cell width and wrap the height.
     */
    private final int itemWidth;
    private final int itemHeight;
    private final OnRecyclerItemClickListener clickListener;
    private Map<String, String> stickerUrls;

    private List<String> keys = new ArrayList<>();

    /**
     * Turns history changes into item notifications; the shared list has already been changed when
     * these run, so positions and keys stay in step.
     */
    private StickerListener historyListener = new StickerListener() {
        @Override
        public void onStickerSelected(String key, int index) {
            // A negative index, such as indexOf's -1 for an absent key, is ignored.
            if (index < 0) {
                return;
            }
            notifyItemInserted(index);
        }

        @Override
        public void onStickerDeselected(String key, int index) {
            if (index < 0) {
                return;
            }
            notifyItemRemoved(index);
        }
    };

    public StickerPicAdapter(Context context, Map<String, String> stickerUrls, List<String> keys,
                             int padding, int column, OnRecyclerItemClickListener clickListener) {
        this.clickListener = clickListener;
        setData(stickerUrls, keys);

        Resources resources = context.getResources();
        this.padding = padding;
        this.verticalPadding = resources.getDimensionPixelOffset(R.dimen.sticker_pic_tabpager_grid_item_vertical_padding);
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            itemWidth = ViewGroup.LayoutParams.MATCH_PARENT;
            itemHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else {
            // For example, 1080 px wide with 4 columns gives 270 px square cells.
            itemWidth = itemHeight = ViewUtils.getDisplayMetrics(context).widthPixels / column;
        }
    }

    private void setData(Map<String, String> stickerUrls, List<String> keys) {
        this.stickerUrls = stickerUrls;
        this.keys = keys;
    }

    @Override
    public int getItemCount() {
        return keys.size();
    }

    @Override
    public void onBindViewHolder(StickerPicViewHolder holder, int position) {
        bindItem(holder, position);
    }

    @Override
    public StickerPicViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    public StickerPicViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        ImageView imageView = new ImageView(parent.getContext());
        imageView.setLayoutParams(new GridLayoutManager.LayoutParams(itemWidth, itemHeight));
        TypedValue typedValue = new TypedValue();
        // Uses the theme's selectable background so a tap shows feedback.
        parent.getContext().getTheme().resolveAttribute(R.attr.selectableItemBackground, typedValue, true);
        imageView.setBackgroundResource(typedValue.resourceId);
        imageView.setPadding(padding, verticalPadding, padding, verticalPadding);
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // Not focusable, so a tap in touch mode fires the click at once instead of first taking
        // focus.
        imageView.setFocusable(false);
        imageView.setFocusableInTouchMode(false);
        return new StickerPicViewHolder(imageView, clickListener);
    }

    public void bindItem(StickerPicViewHolder holder, int position) {
        ImageView imageView = (ImageView) holder.itemView;
        String key = keys.get(position);
        // A key missing from the map yields a null URL, which loadImage shows as the placeholder.
        loadImageWithPlaceholder(imageView, stickerUrls.get(key), R.drawable.sticker_default);
    }

    public String getKeyAt(int position) {
        // Out-of-range positions, such as RecyclerView's NO_POSITION of -1, return null.
        if (position >= 0 && position < keys.size()) {
            return keys.get(position);
        }
        return null;
    }

    private void loadImageWithPlaceholder(final ImageView imageView, String imageUrl,
                                          @DrawableRes final int placeholderResId) {
        final Drawable placeHolderDrawable = ContextCompat.getDrawable(imageView.getContext(), placeholderResId);
        loadImage(imageView, imageUrl, placeHolderDrawable, null);
    }

    private void loadImage(ImageView imageView, String imageUrl,
                           @Nullable Drawable placeHolderDrawable, @Nullable RequestListener<Drawable> listener) {
        if (imageView == null) {
            return;
        }
        RequestBuilder<Drawable> requestBuilder = Glide.with(imageView.getContext()).asDrawable();
        // A null or empty URL shows the placeholder directly and starts no Glide request; the
        // cell's earlier request is cleared.
        if (TextUtils.isEmpty(imageUrl)) {
            Glide.with(imageView.getContext()).clear(imageView);
            if (placeHolderDrawable != null) {
                imageView.setImageDrawable(placeHolderDrawable);
            }
        } else {
            requestBuilder.load(Utils.getGlideUrl(imageUrl));
            if (placeHolderDrawable != null) {
                // The placeholder doubles as the image shown when loading fails.
                requestBuilder.apply(RequestOptions.placeholderOf(placeHolderDrawable).error(placeHolderDrawable));

            }
            // into() replaces any earlier Glide request on this recycled view.
            requestBuilder.listener(listener).into(imageView);
        }
    }

    public StickerListener getHistoryListener() {
        return historyListener;
    }

    static class StickerPicViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        private final OnRecyclerItemClickListener clickListener;

        public StickerPicViewHolder(View itemView, OnRecyclerItemClickListener listener) {
            super(itemView);
            this.clickListener = listener;
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Reports this holder, the clicked view and its layout position.
            clickListener.onItemClick(this, v, getLayoutPosition());
        }
    }
}
