/*
 * Supplies a pager with four product layouts, which init inflates once and keeps in pageViews.
 * Pages are added to and removed from the container but never rebuilt.
 */
package com.velsavan.marykay.views;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velsavan.marykay.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The four product pages of the product pager.
 */
public class ProductAdapter extends PagerAdapter {
    private static final int[] PAGES = {R.layout.product_01, R.layout.product_02, R.layout.product_03, R.layout.product_04};
    public List<View> pageViews = new ArrayList<View>();

    /**
     * Must run before the adapter is given to a pager, or getCount is zero; each call appends four
     * more views.
     */
    public void init(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        for (int page : PAGES) {
            pageViews.add(inflater.inflate(page, null));
        }
    }

    @Override
    public int getCount() {
        return pageViews.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        container.addView(pageViews.get(position));
        // The page's view itself is the key, which is why isViewFromObject compares by identity.
        return pageViews.get(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
