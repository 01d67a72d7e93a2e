/*
 * Serves a fixed array of BasePager pages to a ViewPager. The page count is the array length, and
 * each page's view is added on demand and serves as its own key. The view is removed when the
 * pager drops that page.
 */
package com.galravio.bysk.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.galravio.bysk.interfas.BasePager;

public class RealTimeVideoAdapter extends PagerAdapter {
    private final BasePager[] pagers;

    public RealTimeVideoAdapter(BasePager[] pagers) {
        this.pagers = pagers;
    }

    @Override
    public int getCount() {
        return pagers.length;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // The returned view is the key object, which is why isViewFromObject compares by identity.
        View view = pagers[position].getView();
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }
}
