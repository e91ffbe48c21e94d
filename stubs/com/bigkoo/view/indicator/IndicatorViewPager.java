// Stand-in for the indicator library's IndicatorViewPager (not served): ties a ScrollIndicatorView to a support ViewPager.
package com.bigkoo.view.indicator;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.bigkoo.view.indicator.transition.OnTransitionTextListener;

public class IndicatorViewPager {
    private ScrollIndicatorView indicator;
    private ViewPager viewPager;

    public IndicatorViewPager(ScrollIndicatorView indicator, ViewPager viewPager) {
        this.indicator = indicator;
        this.viewPager = viewPager;
    }

    public void setAdapter(IndicatorFragmentPagerAdapter adapter) {
        viewPager.setAdapter(adapter);
        indicator.setup(viewPager, adapter);
    }

    public void setIndicatorOnTransitionListener(OnTransitionTextListener listener) {
        indicator.setOnTransitionListener(listener);
    }

    /**
     * 页面为Fragment, 标签为getViewForTab返回的View
     */
    public static abstract class IndicatorFragmentPagerAdapter extends FragmentPagerAdapter {

        public IndicatorFragmentPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        public abstract View getViewForTab(int position, View convertView, ViewGroup container);

        public abstract Fragment getFragmentForPage(int position);

        @Override
        public Fragment getItem(int position) {
            return getFragmentForPage(position);
        }

        /**
         * Fragment tags hold the pager id and this id; pagers sharing one id and FragmentManager
         * (tabContent in MainFragment and MeFragment) stay apart by the adapter class.
         */
        @Override
        public long getItemId(int position) {
            return ((long) getClass().getName().hashCode() << 8) + position;
        }
    }
}
