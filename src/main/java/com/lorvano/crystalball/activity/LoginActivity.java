/*
 * Hosts the login screen as a tab strip over a ViewPager, with pages supplied by LoginAdapter.
 * IndicatorViewPager links the ScrollIndicatorView to the pager, so swiping and tapping tabs stay
 * in sync. An image bar marks the selected tab, tab text colors blend between two values during
 * transitions, and the back icon finishes the activity.
 */
package com.lorvano.crystalball.activity;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.bigkoo.view.indicator.IndicatorViewPager;
import com.bigkoo.view.indicator.ScrollIndicatorView;
import com.bigkoo.view.indicator.slidebar.ImageBar;
import com.bigkoo.view.indicator.slidebar.ScrollBar;
import com.bigkoo.view.indicator.transition.OnTransitionTextListener;
import com.lorvano.crystalball.R;
import com.lorvano.crystalball.adapter.LoginAdapter;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class LoginActivity extends FragmentActivity implements View.OnClickListener {
	private ScrollIndicatorView indicator;
	private ViewPager viewPager;
	private IndicatorViewPager indicatorViewPager;
	private ImageView ivBack;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout is set before initView, which looks up views from it.
		setContentView(R.layout.activity_login);
		initView();
		init();
		initEvents();
	}

	private void initView() {
		indicator = (ScrollIndicatorView) findViewById(R.id.tabIndicator);
		viewPager = (ViewPager) findViewById(R.id.tabContent);
		ivBack = (ImageView) findViewById(R.id.ivBack);
		
		Drawable drawable = getResources().getDrawable(R.drawable.ic_login_tab);
		ImageBar imageBar = new ImageBar(this, drawable, ScrollBar.Gravity.BOTTOM);
		// The bar is sized to the drawable's intrinsic size, so the tab marker is drawn at its
		// natural dimensions.
		imageBar.setWidth(drawable.getIntrinsicWidth());
		imageBar.setHeight(drawable.getIntrinsicHeight());
		indicator.setScrollBar(imageBar);
	}

	private void init() {
		// Created only after initView, because the indicator and pager must already be found;
		// initEvents then attaches its listener to this object.
		indicatorViewPager = new IndicatorViewPager(indicator, viewPager);
		indicatorViewPager.setAdapter(new LoginAdapter(this, getSupportFragmentManager()));
	}

	private void initEvents() {
		OnTransitionTextListener listener = new OnTransitionTextListener();
		// The first color is applied to the selected tab and the second to the others, blending
		// while the pager scrolls.
		listener.setColor(getResources().getColor(R.color.login_tab_highlight), getResources().getColor(R.color.login_tab_normal));
		indicatorViewPager.setIndicatorOnTransitionListener(listener);
		ivBack.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivBack:
			finish();
			break;
		}
	}
	
	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
	}


}
