/*
 * Holds one carousel page's title, subtitle and image, where the image is a drawable resource id
 * the pager passes to setImageResource; all three are fixed at construction.
 */
package com.rennerex.chatlive;

/**
 * One page of the premium screen's carousel.
 */
public class PremiumFeature {

    private String title;
    private String subtitle;
    private int image;

    public PremiumFeature(String title, String subtitle, int image) {
        this.title = title;
        this.subtitle = subtitle;
        this.image = image;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public int getImage() {
        return image;
    }
}
