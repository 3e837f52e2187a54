package com.asksira.loopingviewpager;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Stand-in for the LoopingViewPager library, which is not served here: a ViewPager over a
 * LoopingPagerAdapter that loops round its pages and, between resumeAutoScroll and
 * pauseAutoScroll, moves on by itself every AUTO_SCROLL_INTERVAL ms. The indicator listener is
 * told the real page index.
 */
public class LoopingViewPager extends ViewPager {

    public static final int AUTO_SCROLL_INTERVAL = 5000;

    public interface IndicatorPageChangeListener {
        void onIndicatorProgress(int selectingPosition, float progress);

        void onIndicatorPageChange(int newIndicatorPosition);
    }

    private IndicatorPageChangeListener indicatorListener;

    private final Runnable autoScroll = new Runnable() {
        @Override
        public void run() {
            PagerAdapter adapter = getAdapter();
            if (adapter != null && adapter.getCount() > 1) {
                jumpFromCopy();
                setCurrentItem((getCurrentItem() + 1) % adapter.getCount(), true);
            }
            postDelayed(this, AUTO_SCROLL_INTERVAL);
        }
    };

    /**
     * Here the XML attributes go only to ViewPager. The library's view also reads its own looping,
     * auto-scroll and interval attributes from them.
     */
    public LoopingViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        addOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (indicatorListener != null && getAdapter() != null) {
                    indicatorListener.onIndicatorProgress(listPosition(position), positionOffset);
                }
            }

            @Override
            public void onPageSelected(int position) {
                if (indicatorListener != null) {
                    indicatorListener.onIndicatorPageChange(listPosition(position));
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (state == SCROLL_STATE_IDLE) {
                    jumpFromCopy();
                }
            }
        });
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        super.setAdapter(adapter);
        if (looping()) {
            setCurrentItem(1, false);
        }
    }

    public void setIndicatorPageChangeListener(IndicatorPageChangeListener listener) {
        indicatorListener = listener;
    }

    public void pauseAutoScroll() {
        removeCallbacks(autoScroll);
    }

    public void resumeAutoScroll() {
        removeCallbacks(autoScroll);
        postDelayed(autoScroll, AUTO_SCROLL_INTERVAL);
    }

    private boolean looping() {
        return getAdapter() instanceof LoopingPagerAdapter && ((LoopingPagerAdapter<?>) getAdapter()).loops();
    }

    private int listPosition(int position) {
        return getAdapter() instanceof LoopingPagerAdapter ? ((LoopingPagerAdapter<?>) getAdapter()).toListPosition(position) : position;
    }

    /** On a copy at either end, moves without animation to the real page it shows. */
    private void jumpFromCopy() {
        if (looping()) {
            int last = getAdapter().getCount() - 1;
            if (getCurrentItem() == 0) {
                setCurrentItem(last - 1, false);
            } else if (getCurrentItem() == last) {
                setCurrentItem(1, false);
            }
        }
    }
}
