/*
 * Builds each carousel page from a PremiumFeature. It hands the list and the infinite-loop choice
 * to the looping pager base, which calls createView for each page.
 */
package com.rennerex.chatlive;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.asksira.loopingviewpager.LoopingPagerAdapter;

import java.util.ArrayList;

/**
 * The premium screen's carousel: a page per feature with its image, title and subtitle.
 */
public class PremiumPagerAdapter extends LoopingPagerAdapter<PremiumFeature> {

    public PremiumPagerAdapter(Context context, ArrayList<PremiumFeature> itemList, boolean isInfinite) {
        super(context, itemList, isInfinite);
    }

    @Override
    protected View createView(ViewGroup container, PremiumFeature feature) {
        // A new view is inflated on every call, with no reuse; context is the field inherited from
        // LoopingPagerAdapter.
        View view = LayoutInflater.from(context).inflate(R.layout.item_premium_feature, container, false);
        ((ImageView) view.findViewById(R.id.premium_feature_image)).setImageResource(feature.getImage());
        ((TextView) view.findViewById(R.id.premium_feature_title)).setText(feature.getTitle());
        ((TextView) view.findViewById(R.id.premium_feature_subtitle)).setText(feature.getSubtitle());
        return view;
    }
}
