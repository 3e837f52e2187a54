package com.asksira.loopingviewpager;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;

/**
 * Stand-in for the LoopingViewPager library's adapter, which is not served here. When infinite,
 * a copy of the last item stands before the first and a copy of the first after the last, so
 * that LoopingViewPager can move on from either end and then jump to the real page.
 */
public abstract class LoopingPagerAdapter<T> extends PagerAdapter {

    protected final Context context;
    protected final ArrayList<T> itemList;
    protected final boolean isInfinite;

    public LoopingPagerAdapter(Context context, ArrayList<T> itemList, boolean isInfinite) {
        this.context = context;
        this.itemList = itemList;
        this.isInfinite = isInfinite;
    }

    /** Makes the page that shows the item. */
    protected abstract View createView(ViewGroup container, T item);

    boolean loops() {
        return isInfinite && itemList.size() > 1;
    }

    /** The index in the item list of the page at this pager position. */
    int toListPosition(int position) {
        if (!loops()) {
            return position;
        }
        return (position - 1 + itemList.size()) % itemList.size();
    }

    @Override
    public int getCount() {
        return loops() ? itemList.size() + 2 : itemList.size();
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View view = createView(container, itemList.get(toListPosition(position)));
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }
}
