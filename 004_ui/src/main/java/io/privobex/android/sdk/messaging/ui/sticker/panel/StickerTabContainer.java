package io.privobex.android.sdk.messaging.ui.sticker.panel;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.annotation.LayoutRes;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import io.privobex.android.sdk.messaging.ui.R;

import java.util.ArrayList;

/**
 * RelativeLayout that pairs a TabLayout at the top with a ViewPager below it, showing one supplied
 * view per page. The addTab methods append the page view to a list shared with the pager adapter
 * and add a tab by hand at the same index, so tab i always belongs to page i. Page selections are
 * forwarded to pageChangeListener when one is set.
 */
class StickerTabContainer extends RelativeLayout {
    private TabLayout tabLayout;
    private ViewPager viewPager;
    /**
     * The order of this list is the page order; each page view is tagged with its index when
     * added.
     */
    private final ArrayList<View> pageViews = new ArrayList<>();
    private final StickerPagerAdapter pagerAdapter = new StickerPagerAdapter(pageViews);

    private PageChangeListener pageChangeListener;

    public StickerTabContainer(Context context) {
        this(context, null);
    }

    public StickerTabContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StickerTabContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        tabLayout = new TabLayout(context, null, R.attr.customTabLayoutStyle);
        LayoutParams tabLayoutLp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tabLayoutLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        tabLayout.setLayoutParams(tabLayoutLp);
        tabLayout.setId(R.id.tabLayout);

        viewPager = new ViewPager(context);
        LayoutParams viewPagerLp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        viewPagerLp.addRule(RelativeLayout.BELOW, R.id.tabLayout);
        viewPager.setLayoutParams(viewPagerLp);
        viewPager.setBackgroundResource(android.R.color.white);
        // The id comes from an overridable method, so other views can align to the pager by asking
        // getViewPagerId.
        viewPager.setId(getViewPagerId());

        setupViewPager();
        this.addView(tabLayout);
        this.addView(viewPager);
    }

    /**
     * Called from the constructor, so an override runs before subclass fields are initialised and
     * must not rely on them.
     */
    protected int getViewPagerId() {
        return R.id.tab_view_pager;
    }

    private void setupViewPager() {
        viewPager.setAdapter(pagerAdapter);
        // Cleared before setupWithViewPager so the listener the TabLayout installs there is kept.
        viewPager.clearOnPageChangeListeners();
        // With autoRefresh false the TabLayout doesn't rebuild its tabs from the adapter on data
        // changes, so tabs added by hand survive; the adapter is still empty here, so no tabs are
        // created.
        tabLayout.setupWithViewPager(viewPager, false);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

            @Override
            public void onPageSelected(int position) {
                if (pageChangeListener != null) {
                    pageChangeListener.onPageSelected(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) { }
        });
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    public TabLayout getTabLayout() {
        return tabLayout;
    }

    public void selectTab(int index) {
        // An index without a tab is ignored.
        TabLayout.Tab tab = tabLayout.getTabAt(index);
        if (tab != null) {
            tab.select();
        }
    }

    public void addTabWithResourceIcon(@DrawableRes int iconRes, @LayoutRes int layoutRes, View pageView) {
        addTabWithIcon(ContextCompat.getDrawable(pageView.getContext(), iconRes), layoutRes, pageView);
    }

    public void addTabWithIcon(Drawable iconDrawable, @LayoutRes int layoutRes, View pageView) {
        // Captured before addTabFromLayout grows the list, so it is the index of the tab about to
        // be added.
        final int index = pageViews.size();
        addTabFromLayout(layoutRes, pageView);
        this.tabLayout.getTabAt(index).setIcon(iconDrawable);
    }

    public void addTabFromLayout(@LayoutRes int layoutRes, View pageView) {
        // The size before appending is the new page's index: the third page added gets 2 for its
        // tag and its tab.
        final int index = pageViews.size();
        pageView.setTag(index);
        pageViews.add(pageView);

        tabLayout.addTab(tabLayout.newTab());
        // only the first tab starts out selected
        tabLayout.getTabAt(index).setCustomView(layoutRes).getCustomView().setSelected(0 == index);
        // The adapter is notified only after both the page and its tab exist.
        pagerAdapter.notifyDataSetChanged();
    }

    public void addTabWithView(View tabView, View pageView) {
        final int index = pageViews.size();
        pageView.setTag(index);
        pageViews.add(pageView);

        tabLayout.addTab(tabLayout.newTab());
        // only the first tab starts out selected
        tabLayout.getTabAt(index).setCustomView(tabView).getCustomView().setSelected(0 == index);
        pagerAdapter.notifyDataSetChanged();
    }

}
