/*
 * Shows each suggestion string in its own row, reusing the row view the list hands back.
 */
package com.lorvano.crystalball.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorvano.crystalball.R;

import java.util.ArrayList;

/**
 * 搜索建议词列表
 */
public class SearchAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<String> data;

	public SearchAdapter(Context context, ArrayList<String> data) {
		this.context = context;
		this.data = data;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the raw string, so a click handler can cast getItem to String.
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.adapter_search_suggest, null);
		}
		// No holder is kept, so the TextView is looked up on every bind, for fresh and recycled
		// rows alike.
		TextView tvSuggest = (TextView) convertView.findViewById(R.id.tvSuggest);
		tvSuggest.setText(data.get(position));
		return convertView;
	}
}
