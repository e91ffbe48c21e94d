/*
 * Supplies a two-page indicator pager: page 0 shows a MyProductFragment and page 1 a
 * MyTopicFragment. Each tab header shows a title from the me_tab_type string array plus a
 * bracketed count taken from collectData at the same index. The adapter stores the count list
 * passed in rather than a copy, so the caller's later changes to it show up whenever tab views are
 * rebuilt.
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
import com.lorvano.crystalball.fragment.MyProductFragment;
import com.lorvano.crystalball.fragment.MyTopicFragment;

import java.util.ArrayList;
import java.util.Arrays;

public class MeAdapter extends IndicatorViewPager.IndicatorFragmentPagerAdapter {
	private Context context;
	private ArrayList<String> tabs;
	private LayoutInflater inflate;
	private ArrayList<Integer> collectData;

	public MeAdapter(Context context, ArrayList<Integer> collectData, FragmentManager fragmentManager) {
		super(fragmentManager);
		this.collectData = collectData;
		this.context = context;
	}

	@Override
	public int getCount() {
		return 2;
	}

	@Override
	public Fragment getFragmentForPage(int position) {
		Fragment fragment = null;
		switch (position) {
		case 0:
			fragment = new MyProductFragment();
			break;
		case 1:
			fragment = new MyTopicFragment();
			break;
		// Any position other than 0 or 1 leaves fragment null; getCount limits positions to those
		// two.
		default:
			break;
		}
		return fragment;
	}

	@Override
	public View getViewForTab(int position, View convertView, ViewGroup container) {
		inflate = LayoutInflater.from(context);
		// The tab titles are reloaded from resources on each call, so position indexes the array
		// directly: position 1 takes its second entry.
		tabs = new ArrayList<String>();
		tabs.addAll(Arrays.asList(context.getResources().getStringArray(R.array.me_tab_type)));

		ViewHolder holder;
		if (convertView == null) {
			convertView = inflate.inflate(R.layout.adapter_me_tab, container, false);
			holder = new ViewHolder();
			holder.tvName = (TextView) convertView.findViewById(R.id.tvName);
			holder.tvNum = (TextView) convertView.findViewById(R.id.tvNum);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.tvName.setText(tabs.get(position));
		// An empty count list shows "(0)" on every tab. Otherwise the list needs an entry at
		// position, e.g. a list [3, 5] gives tab 1 the text "(5)".
		if (collectData.size() != 0) {
			holder.tvNum.setText("(" + collectData.get(position) + ")");
		} else {
			holder.tvNum.setText("(0)");
		}
		return convertView;
	}

	private class ViewHolder {
		TextView tvName;
		TextView tvNum;
	}

}
