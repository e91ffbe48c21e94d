/*
 * Hosts three tabs in a FragmentTabHost whose content goes into realtabcontent. The arrays
 * fragments, tabIcons and tabNames are read by the same index in init() and getTabView(), so they
 * must stay equal in length and order. Every context is wrapped for Calligraphy fonts, and JPush
 * is told about resume and pause.
 */
package com.lorvano.crystalball.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.lorvano.crystalball.R;
import com.lorvano.crystalball.fragment.ExploreFragment;
import com.lorvano.crystalball.fragment.MainFragment;
import com.lorvano.crystalball.fragment.MeFragment;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * 主界面：首页、发现、我的 三个标签，页面统计由各 Fragment 负责
 */
public class MainActivity extends FragmentActivity {
    private FragmentTabHost tabHost;

    /**
     * Index i across these three arrays forms one tab, and each tabNames entry is also that tab's
     * tag.
     */
    private Class<?>[] fragments = {MainFragment.class, ExploreFragment.class, MeFragment.class};
    private int[] tabIcons = {R.drawable.tab_main_selector, R.drawable.tab_explore_selector, R.drawable.tab_me_selector};
    private String[] tabNames = {"Home", "Explore", "Me"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initView();
        init();
    }

    private void initView() {
        tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        // setup must run before any addTab, since it binds the host to the fragment manager and
        // the container view.
        tabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
    }

    /**
     * Tabs are added in array order, so index 0 (Home) is the current tab when the screen opens.
     */
    private void init() {
        for (int i = 0; i < fragments.length; i++) {
            TabHost.TabSpec tabSpec = tabHost.newTabSpec(tabNames[i]).setIndicator(getTabView(i));
            tabHost.addTab(tabSpec, fragments[i], null);
        }
    }

    private View getTabView(int index) {
        // Inflated with no parent, so the layout params of view_tab's root are dropped. Each tab
        // gets its own fresh view.
        View view = LayoutInflater.from(this).inflate(R.layout.view_tab, null);
        ImageView ivImage = (ImageView) view.findViewById(R.id.ivImage);
        ivImage.setImageResource(tabIcons[index]);
        TextView tvName = (TextView) view.findViewById(R.id.tvName);
        tvName.setText(tabNames[index]);
        return view;
    }

    @Override
    protected void onResume() {
        super.onResume();
        JPushInterface.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        JPushInterface.onPause(this);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply its fonts to the views this activity
        // inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
