/*
 * Builds the home screen: a ViewPager of tabbed pages tied to a scrolling tab indicator, plus
 * search and calendar buttons that open their activities and log a click event. onCreateView runs
 * initView, init and initEvent once, in that order. init needs the pager and indicator found by
 * initView, and initEvent needs the IndicatorViewPager made in init.
 */
package com.lorvano.crystalball.fragment;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bigkoo.view.indicator.IndicatorViewPager;
import com.bigkoo.view.indicator.ScrollIndicatorView;
import com.bigkoo.view.indicator.slidebar.ImageBar;
import com.bigkoo.view.indicator.slidebar.ScrollBar;
import com.bigkoo.view.indicator.transition.OnTransitionTextListener;
import com.lorvano.crystalball.R;
import com.lorvano.crystalball.activity.SearchActivity;
import com.lorvano.crystalball.activity.SignActivity;
import com.lorvano.crystalball.adapter.MainAdapter;
import com.lorvano.crystalball.animation.DepthPageTransformer;
import com.lorvano.crystalball.bean.EventBean;
import com.lorvano.crystalball.util.AnalyticsUtil;

public class MainFragment extends Fragment implements View.OnClickListener {

    private View rootView;
    private ScrollIndicatorView indicator;
    private ViewPager viewPager;
    private IndicatorViewPager indicatorViewPager;
    private ImageView ivSearch;
    private ImageView ivCalendar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated once and reused. On later calls it is removed from its previous
        // parent first, since a view can belong to only one parent.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_main, null);

            initView();
            init();
            initEvent();
        } else {
            ViewGroup p = (ViewGroup) rootView.getParent();
            if (p != null) {
                p.removeView(rootView);
            }
        }

        return rootView;
    }

    /**
     * 初始化界面控件
     */
    private void initView() {
        indicator = (ScrollIndicatorView) rootView.findViewById(R.id.tabIndicator);
        viewPager = (ViewPager) rootView.findViewById(R.id.tabContent);

        Drawable drawable = getResources().getDrawable(R.drawable.ic_tab_indicator);
        ImageBar imageBar = new ImageBar(getActivity(), drawable, ScrollBar.Gravity.BOTTOM);
        // The indicator bar is sized to the drawable's intrinsic width and height and drawn along
        // the bottom of the tab strip.
        imageBar.setWidth(drawable.getIntrinsicWidth());
        imageBar.setHeight(drawable.getIntrinsicHeight());
        indicator.setScrollBar(imageBar);

        ivSearch = (ImageView) rootView.findViewById(R.id.ivSearch);
        ivCalendar = (ImageView) rootView.findViewById(R.id.ivCalendar);
    }

    /**
     * 初始化数据
     */
    private void init() {
        // Passing true makes the pager draw its pages in reverse order while DepthPageTransformer
        // animates them.
        viewPager.setPageTransformer(true, new DepthPageTransformer());  // 动画

        indicatorViewPager = new IndicatorViewPager(indicator, viewPager);
        // The adapter gets the activity's fragment manager, not this fragment's child manager, so
        // the tab pages are managed at activity level.
        indicatorViewPager.setAdapter(new MainAdapter(getActivity(), getActivity().getSupportFragmentManager()));
    }

    /**
     * 初始化界面事件
     */
    private void initEvent() {
        OnTransitionTextListener listener = new OnTransitionTextListener();
        // Tab titles shift between the activity_title colour and the system darker gray as pages
        // scroll.
        listener.setColor(getResources().getColor(R.color.activity_title), getResources().getColor(android.R.color.darker_gray));
        indicatorViewPager.setIndicatorOnTransitionListener(listener);

        ivSearch.setOnClickListener(this);
        ivCalendar.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The intent and event are built for every click, and an unmatched view id does nothing.
        // Both buttons report location "1"; the type is "1" for search and "4" for calendar.
        Intent intent = new Intent();
        EventBean eventBean = new EventBean();

        switch (v.getId()) {
            case R.id.ivSearch:
                intent.setClass(getActivity(), SearchActivity.class);
                startActivity(intent);

                eventBean.setType("1");
                eventBean.setLocation("1");
                AnalyticsUtil.ClickEvent(v.getContext(), eventBean);
                break;
            case R.id.ivCalendar:
                intent.setClass(getActivity(), SignActivity.class);
                startActivity(intent);

                eventBean.setType("4");
                eventBean.setLocation("1");
                AnalyticsUtil.ClickEvent(v.getContext(), eventBean);
                break;
        }
    }
}
