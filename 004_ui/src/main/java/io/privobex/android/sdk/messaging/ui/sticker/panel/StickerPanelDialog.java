package io.privobex.android.sdk.messaging.ui.sticker.panel;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import biz.laenger.android.vpbs.BottomSheetUtils;
import biz.laenger.android.vpbs.ViewPagerBottomSheetBehavior;
import biz.laenger.android.vpbs.ViewPagerBottomSheetDialogFragment;

import io.privobex.android.sdk.messaging.Sticker;
import io.privobex.android.sdk.messaging.ui.R;
import io.privobex.android.sdk.messaging.ui.ViewUtils;
import io.privobex.android.sdk.messaging.ui.sticker.panel.listener.OnRecyclerItemClickListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Bottom-sheet dialog that shows sticker sets as tabbed grid pages, with a recent-stickers page
 * first. The caller supplies the StickerPanelAdapter history and the sticker sets before the
 * dialog is created; onCreateDialog then sizes the sheet and builds the pages. Tapping a sticker
 * cell sends its key to the OnStickerMessageListener, records it in the history, which updates the
 * recent page through the shared key list and its listener, and closes the dialog. The dialog also
 * closes when paused or when the configuration changes.
 */
public class StickerPanelDialog extends ViewPagerBottomSheetDialogFragment implements OnRecyclerItemClickListener {

    private StickerPicPager stickerTabPager;
    /**
     * Must be set before the dialog is created: setupPanels and addRecentPage use it without a
     * null check.
     */
    private StickerPanelAdapter history;
    /**
     * May be null, in which case only the recent page is built.
     */
    private List<Sticker> stickers;
    private OnStickerMessageListener onStickerMessageListener;

    private int recyclerPadding;
    /**
     * Cell padding in pixels, read in onCreateDialog before any page is built.
     */
    private int padding;

    public StickerPanelDialog() {
    }

    public void setStickerAdapter(StickerPanelAdapter history){
        this.history = history;
    }

    public void setStickers(List<Sticker> stickers) {
        this.stickers = stickers;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        View view = View.inflate(getContext(), R.layout.sticker_dialog, null);
        dialog.setContentView(view);

        padding = (int) getResources().getDimension(R.dimen.sticker_pic_tabpager_grid_item_padding);

        stickerTabPager = ViewUtils.findView(view, R.id.stickerTabPager);
        // The sheet container exists only once setContentView has attached the view; its params
        // are cast on the assumption that the parent dialog uses a ViewPagerBottomSheetBehavior.
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) ((View) view.getParent()).getLayoutParams();
        ViewPagerBottomSheetBehavior behavior = (ViewPagerBottomSheetBehavior) params.getBehavior();
        // Not hideable, so the sheet can't be dragged down until it disappears.
        behavior.setHideable(false);
        // Landscape: the sheet peeks at the full screen height. Portrait: the pager gets half the
        // screen height, e.g. 960 px on a 1920 px display.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            behavior.setPeekHeight(getScreenHeight());
        } else {
            stickerTabPager.getLayoutParams().height = getScreenHeight() / 2;
        }
        // Set up after the pager exists so the bottom-sheet behavior works with the pager's pages.
        BottomSheetUtils.setupViewPager(stickerTabPager.getViewPager());

        setupPanels();
        return dialog;
    }

    public void setOnStickerMessageListener(OnStickerMessageListener onStickerMessageListener) {
        this.onStickerMessageListener = onStickerMessageListener;
    }

    private void setupPanels() {
        addLoadingView();
        addRecentPage();
        addStickerPages();
        // Tab 0 is the recent page, since the loading view adds no tab; with an empty history the
        // first sticker set, tab 1, opens instead.
        stickerTabPager.selectTab(history.getHistorySize() > 0 ? 0 : 1);
    }

    private void addStickerPages() {
        if (stickers != null) {
            for (Sticker sticker : stickers) {
                // Each set's keys follow its map's iteration order; the four columns match the
                // grid span used in createPageView.
                StickerPicAdapter adapter = new StickerPicAdapter(getContext(),
                        sticker.mStickers, toKeyList(sticker.mStickers),
                        padding, 4, this);
                // Sticker-set pages get a blank empty text.
                View pageView = createPageView(adapter, "");
                stickerTabPager.loadTabIcon(sticker.mMainImage, R.drawable.sticker_default, pageView);
            }
        }
    }

    private List<String> toKeyList(Map<String, String> data) {
        List<String> list = new ArrayList<>();
        for (Map.Entry<String, String> entry : data.entrySet()) {
            list.add(entry.getKey());
        }
        return list;
    }

    private void addRecentPage() {
        // Passes the history's own map and key list, not copies, so addToHistory changes what this
        // page shows.
        StickerPicAdapter historyAdapter = new StickerPicAdapter(getContext(),
                history.getHistoryMap(),
                history.getHistoryKeys(),
                padding, 4, this);
        View pageView = createPageView(historyAdapter, getResources().getString(R.string.recent_stickers));
        // From here addToHistory notifies this adapter of insertions and removals at the same
        // indexes it applies to the list.
        history.setListener(historyAdapter.getHistoryListener());

        // load tab icon
        Drawable normalDrawable = ViewUtils.getDrawableCompat(getContext(), R.drawable.ic_history_stickers);
        Drawable.ConstantState constantState = normalDrawable.getConstantState();
        // A new drawable from the constant state, then mutated, so tinting it doesn't affect other
        // users of the same resource.
        Drawable drawable = DrawableCompat.wrap((constantState == null ? normalDrawable : constantState.newDrawable())).mutate();
        // The secondary text color normally, colorControlActivated when focused, activated,
        // pressed, checked or selected.
        DrawableCompat.setTintList(drawable, ThemeColors.createColorStateList(getContext(), android.R.attr.textColorSecondary));

        ImageView tab = new ImageView(getActivity());
        int size = getResources().getDimensionPixelSize(R.dimen.sticker_history_tab_size);
        tab.setLayoutParams(new LinearLayout.LayoutParams(size, size));
        tab.setImageDrawable(drawable);

        stickerTabPager.addTabWithView(tab, pageView);
    }

    private void addLoadingView() {
        RelativeLayout loadingView = (RelativeLayout) View.inflate(getContext(), R.layout.loading, null);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Covers the pager area below the tabs and starts hidden.
        params.addRule(RelativeLayout.ALIGN_TOP, stickerTabPager.getViewPagerId());
        loadingView.setLayoutParams(params);
        loadingView.setVisibility(View.GONE);
        stickerTabPager.addView(loadingView);
    }

    private View createPageView(RecyclerView.Adapter stickerAdapter, String emptyText) {
        View view = View.inflate(getContext(), R.layout.sticker_recyclerview, null);
        RecyclerViewMaskSupport recyclerViewMaskSupport = ViewUtils.findView(view, R.id.recyclerView);

        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        recyclerViewMaskSupport.setBackgroundResource(R.color.sticker_pic_tab_pager_bg);
        recyclerViewMaskSupport.setHasFixedSize(true);
        recyclerViewMaskSupport.setLayoutManager(new GridLayoutManager(getContext(), 4));
        recyclerViewMaskSupport.setPadding(recyclerPadding, recyclerPadding, recyclerPadding, recyclerPadding);
        recyclerViewMaskSupport.setAdapter(stickerAdapter);
        // The layout's top and bottom mask views are handed to the recycler, and the text view
        // serves as its empty view showing emptyText.
        recyclerViewMaskSupport.setMasks(ViewUtils.findView(view, R.id.topMask),
                ViewUtils.findView(view, R.id.bottomMask));
        TextView emptyTextView = ViewUtils.findView(view, R.id.emptyText);
        emptyTextView.setText(emptyText);
        recyclerViewMaskSupport.setEmptyView(emptyTextView);

        return view;
    }

    private int getScreenHeight() {
        // Full height in pixels of the default display.
        DisplayMetrics dm = new DisplayMetrics();
        ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
        return dm.heightPixels;
    }

    @Override
    public void onItemClick(RecyclerView.ViewHolder holder, View view, int position) {
        // Only clicks whose view sits directly inside a RecyclerView are handled; others leave the
        // dialog open.
        if (!(view.getParent() instanceof RecyclerView)) {
            return;
        }
        final RecyclerView recyclerView = (RecyclerView) view.getParent();
        if (holder instanceof StickerPicAdapter.StickerPicViewHolder) {
            StickerPicAdapter stickerPicAdapter = (StickerPicAdapter) recyclerView.getAdapter();
            // position is the holder's layout position in the tapped page's own adapter, so the
            // key comes from whichever page was tapped, recent or sticker set.
            String key = stickerPicAdapter.getKeyAt(position);
            if (onStickerMessageListener != null) {
                // The listener hears of the key before the history changes.
                onStickerMessageListener.onStickerMessage(key);
            }
            history.addToHistory(key);
        } else if (holder instanceof StickerWordsAdapter.StickerWordViewHolder) {
        }

        // Every handled click closes the panel, including a tap on a word cell.
        dismiss();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The panel is closed rather than kept across a pause.
        dismiss();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Sheet and cell sizes were computed for the orientation at creation, so a configuration
        // change closes the panel instead of laying it out again.
        dismiss();
    }

    /**
     * Receives the key of the tapped sticker.
     */
    public interface OnStickerMessageListener {
        void onStickerMessage(String stickerKey);

    }
}
