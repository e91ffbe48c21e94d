/*
 * Provides a tab indicator bar that is a plain View with the given drawable as its background,
 * placed by the given gravity. Height and width follow the tab's own size until set to a nonzero
 * value. onPageScrolled is empty, so the bar does nothing in response to page offsets.
 */
package com.bigkoo.view.indicator.slidebar;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

public class ImageBar implements ScrollBar {
    protected View view;
    protected Drawable drawable;
    protected Gravity gravity;
    protected int height;
    protected int width;

    public ImageBar(Context context, Drawable drawable, Gravity gravity) {
        view = new View(context);
        this.drawable = drawable;
        view.setBackground(drawable);
        this.gravity = gravity;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    @Override
    public int getHeight(int tabHeight) {
        // Zero means unset: height 0 with tabHeight 48 gives 48, and height 6 gives 6.
        return height != 0 ? height : tabHeight;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    @Override
    public int getWidth(int tabWidth) {
        return width != 0 ? width : tabWidth;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public View getSlideView() {
        return view;
    }

    @Override
    public Gravity getGravity() {
        return gravity;
    }
}
