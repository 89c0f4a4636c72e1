/*
 * PagerAdapter over a fixed list of prebuilt page views, keeping the caller's list rather than a
 * copy. Each page view itself serves as the key object, so instantiateItem adds and returns it,
 * destroyItem removes it, and isViewFromObject compares by identity.
 */
package io.privobex.android.sdk.messaging.ui.sticker.panel;

import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

class StickerPagerAdapter extends PagerAdapter {
    private static final String TAG = StickerPagerAdapter.class.getSimpleName();
    private ArrayList<View> views;

    public StickerPagerAdapter(ArrayList<View> views) {
        super();
        this.views = views;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
    }

    @Override
    public int getCount() {
        return views.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        View v = views.get(position);
        if (v == null) {
            Log.w(TAG, "view is null!! position:" + position);
        }
        container.addView(views.get(position));
        return v;
    }

    @Override
    public boolean isViewFromObject(View v, Object obj) {
        return v == obj;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    }

    @Override
    public Parcelable saveState() {
        // No state is saved, so nothing is restored.
        return null;
    }

    @Override
    public void startUpdate(ViewGroup container) {
    }

    @Override
    public int getItemPosition(Object object) {
        // Views no longer in the list report POSITION_NONE and are removed by the pager after
        // notifyDataSetChanged; others report their new index.
        int index = views.indexOf(object);
        return index == -1 ? POSITION_NONE : index;
    }
}
