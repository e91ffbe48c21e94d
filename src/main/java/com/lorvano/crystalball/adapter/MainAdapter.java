/*
 * Supplies the two pages of an indicator view pager: each tab label comes from the
 * main_title_tab_type string array by position, and the pages are a HotFragment at index 0 and a
 * TopicFragment at index 1.
 */
package com.lorvano.crystalball.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bigkoo.view.indicator.IndicatorViewPager;
import com.lorvano.crystalball.R;
import com.lorvano.crystalball.fragment.HotFragment;
import com.lorvano.crystalball.fragment.TopicFragment;

import java.util.ArrayList;
import java.util.Arrays;

public class MainAdapter extends IndicatorViewPager.IndicatorFragmentPagerAdapter {

    private Context context;

    private LayoutInflater inflate;

    private ArrayList<String> tabs;

    public MainAdapter(Context context, FragmentManager fragmentManager) {
        super(fragmentManager);
        this.context = context;
    }

    @Override
    public View getViewForTab(int index, View view, ViewGroup viewGroup) {
        inflate = LayoutInflater.from(context);
        // A tab view passed in is reused; otherwise one is inflated from adapter_title_tab, whose
        // root must be a TextView for the cast below.
        if (view == null) {
            view = inflate.inflate(R.layout.adapter_title_tab, viewGroup, false);
        }
        // The label array is reloaded on every call, and the index must fall within it.
        tabs = new ArrayList<String>();
        tabs.addAll(Arrays.asList(context.getResources().getStringArray(R.array.main_title_tab_type)));
        TextView textView = (TextView) view;
        textView.setText(tabs.get(index));
        return view;
    }

    @Override
    public Fragment getFragmentForPage(int index) {
        Fragment fragment = null;
        switch (index) {
            case 0:
                fragment = new HotFragment();
                break;
            case 1:
                fragment = new TopicFragment();
                break;
            // Any other index returns null; getCount of 2 keeps requested indices at 0 and 1.
            default:
                break;
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return 2;
    }
}
