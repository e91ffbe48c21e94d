/*
 * Feeds an IndicatorViewPager with a single page: a tab whose text comes from the login_type
 * string array, plus a new LoginFragment. getCount fixes the page count at 1, so only index 0 of
 * login_type is ever shown.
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
import com.lorvano.crystalball.fragment.LoginFragment;

/**
 * 登录页标签：一页 LoginFragment，标签文字取自 login_type
 */
public class LoginAdapter extends IndicatorViewPager.IndicatorFragmentPagerAdapter {

    private Context context;

    public LoginAdapter(Context context, FragmentManager fragmentManager) {
        super(fragmentManager);
        this.context = context;
    }

    @Override
    public int getCount() {
        return 1;
    }

    @Override
    public View getViewForTab(int index, View view, ViewGroup viewGroup) {
        // A recycled tab view is reused. Only a null one is inflated, using viewGroup's layout
        // params without attaching to it.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.adapter_login_tab, viewGroup, false);
        }
        String[] tabs = context.getResources().getStringArray(R.array.login_type);
        ((TextView) view).setText(tabs[index]);
        return view;
    }

    @Override
    public Fragment getFragmentForPage(int index) {
        // Returns a fresh fragment on each call, and the fragment manager decides when that
        // happens.
        return new LoginFragment();
    }
}
