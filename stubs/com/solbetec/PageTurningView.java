// Stand-in for the solbetec PageTurningView (not served): a pager of the given views with page dots.
package com.solbetec;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.List;

public class PageTurningView extends FrameLayout {
    private ViewPager viewPager;
    private LinearLayout points;

    public enum Transformer implements ViewPager.PageTransformer {
        DepthPageTransformer {
            @Override
            public void transformPage(View page, float position) {
                // 右侧进入的页在原处淡入放大, 左侧的页照常滑出
                boolean entering = position > 0 && position <= 1;
                page.setAlpha(position < -1 || position > 1 ? 0 : entering ? 1 - position : 1);
                page.setTranslationX(entering ? page.getWidth() * -position : 0);
                float scale = entering ? 0.75f + 0.25f * (1 - position) : 1;
                page.setScaleX(scale);
                page.setScaleY(scale);
            }
        }
    }

    public PageTurningView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.include_viewpager, this);
        viewPager = (ViewPager) findViewById(R.id.pageturningScrollViewPager);
        points = (LinearLayout) findViewById(R.id.loPageTurningPoint);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectPoint(position);
            }
        });
    }

    public PageTurningView setItems(final List<View> items) {
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return items.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                container.addView(items.get(position));
                return items.get(position);
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        points.removeAllViews();
        int size = (int) (6 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < items.size(); i++) {
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(Color.WHITE);
            View point = new View(getContext());
            point.setBackground(dot);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(size / 2, 0, size / 2, 0);
            points.addView(point, params);
        }
        selectPoint(viewPager.getCurrentItem());
        return this;
    }

    private void selectPoint(int position) {
        for (int i = 0; i < points.getChildCount(); i++) {
            points.getChildAt(i).setAlpha(i == position ? 1f : 0.4f);
        }
    }

    public PageTurningView setPageTransformer(Transformer transformer) {
        viewPager.setPageTransformer(true, transformer);
        return this;
    }

    public PageTurningView setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        viewPager.setOnPageChangeListener(listener);
        return this;
    }
}
