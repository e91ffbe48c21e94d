/*
 * Image carousel: a full-size ViewPager with a row of indicator dots over its bottom edge. Callers
 * build the pages with setupLayoutByUrl, which loads each image through the Universal Image Loader
 * singleton. They then call show, which creates one dot per page, installs the adapter and
 * highlights the current dot. A page-change listener keeps the highlighted dot in step with the
 * pager, and a tap on a page reaches the registered OnItemClickListener with that page's index.
 */
package com.lorvano.crystalball.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lorvano.crystalball.R;
import com.lorvano.crystalball.adapter.GuideAdapter;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * 图片轮播：ViewPager 显示网络图片，底部一排圆点指示当前页。
 */
public class ImageIndicatorView extends FrameLayout {

    public interface OnItemClickListener {
        void OnItemClick(View view, int position);
    }

    private final ViewPager viewPager;
    private final LinearLayout indicateLayout;
    /**
     * Pages from the last setupLayoutByUrl call; the pager only sees a new list after show.
     */
    private List<View> viewList = new ArrayList<>();
    private OnItemClickListener onItemClickListener;

    public ImageIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        viewPager = new ViewPager(context);
        addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        indicateLayout = new LinearLayout(context);
        int padding = dp(6);
        indicateLayout.setPadding(padding, padding, padding, padding);
        addView(indicateLayout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                refreshIndicator(position);
            }
        });
    }

    /** 为每个图片地址建一页 ImageView，调用 show() 后显示 */
    public void setupLayoutByUrl(List<String> urls) {
        viewList = new ArrayList<>();
        for (int i = 0; i < urls.size(); i++) {
            // Captured per iteration so that each page's listener reports its own index.
            final int position = i;
            ImageView imageView = new ImageView(getContext());
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The listener is read at click time, so it can be set before or after the
                    // pages are built.
                    if (onItemClickListener != null) {
                        onItemClickListener.OnItemClick(view, position);
                    }
                }
            });
            ImageLoader.getInstance().displayImage(urls.get(i), imageView);
            viewList.add(imageView);
        }
    }

    /** 指示器位置：0 底部居中，其他 底部靠右 */
    public void setIndicateStyle(int style) {
        // Changes the params set in the constructor, so it can be called at any time; any style
        // other than 0 moves the dots to the right.
        LayoutParams lp = (LayoutParams) indicateLayout.getLayoutParams();
        lp.gravity = Gravity.BOTTOM | (style == 0 ? Gravity.CENTER_HORIZONTAL : Gravity.RIGHT);
        indicateLayout.setLayoutParams(lp);
    }

    public void show() {
        // Old dots are removed first, so repeated calls still leave one dot per page.
        indicateLayout.removeAllViews();
        for (int i = 0; i < viewList.size(); i++) {
            ImageView dot = new ImageView(getContext());
            dot.setPadding(dp(3), 0, dp(3), 0);
            indicateLayout.addView(dot);
        }
        viewPager.setAdapter(new GuideAdapter(viewList));
        // The page-change listener does not fire for the page already shown, so the first
        // highlight is set here.
        refreshIndicator(viewPager.getCurrentItem());
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    /**
     * Counts the built pages even before show is called; AutoPlayManager uses it for its step
     * count and wrap-around.
     */
    public int getTotalCount() {
        return viewList.size();
    }

    public int getCurrentIndex() {
        return viewPager.getCurrentItem();
    }

    public void setCurrentItem(int index) {
        viewPager.setCurrentItem(index);
    }

    private void refreshIndicator(int position) {
        // Dot i is focused only when i equals the page position; with no dots the loop does
        // nothing.
        for (int i = 0; i < indicateLayout.getChildCount(); i++) {
            ((ImageView) indicateLayout.getChildAt(i)).setImageResource(
                    i == position ? R.drawable.ic_image_indicator_focus : R.drawable.ic_image_indicator);
        }
    }

    private int dp(int value) {
        // Converts dp to pixels, rounding to the nearest: dp(3) at density 1.5 is 4.5 + 0.5,
        // giving 5 pixels.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }
}
