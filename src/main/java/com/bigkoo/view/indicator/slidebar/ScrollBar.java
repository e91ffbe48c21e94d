/*
 * Contract for a tab indicator bar: it supplies the view to slide, its size relative to a tab, its
 * placement gravity, and a page-scroll callback.
 */
package com.bigkoo.view.indicator.slidebar;

import android.view.View;

public interface ScrollBar {

    enum Gravity {
        TOP, TOP_FLOAT,
        BOTTOM, BOTTOM_FLOAT,
        CENTENT, CENTENT_BACKGROUND
    }

    /**
     * 获取高
     */
    int getHeight(int tabHeight);

    /**
     * 获取宽
     */
    int getWidth(int tabWidth);

    /**
     * 获取滚动的View
     */
    View getSlideView();

    Gravity getGravity();

    void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);
}
