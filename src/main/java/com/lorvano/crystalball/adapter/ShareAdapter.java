/*
 * Lists share targets from two parallel arrays, pairing names[i] with icons[i]. getCount follows
 * names, so icons must be at least as long, or getView throws at the first missing index.
 */
package com.lorvano.crystalball.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvano.crystalball.R;

/**
 * 分享平台格子：图标 + 名称，顺序与 ShareActivity 的位置一致
 */
public class ShareAdapter extends BaseAdapter {
	private Context context;
	private String[] names;
	private int[] icons;

	public ShareAdapter(Context context, String[] names, int[] icons) {
		this.context = context;
		this.names = names;
		this.icons = icons;
	}

	@Override
	public int getCount() {
		return names.length;
	}

	@Override
	public Object getItem(int position) {
		return names[position];
	}

	@Override
	public long getItemId(int position) {
		// The id is the index, so a clicked position maps straight back to names and icons.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.adapter_share, null);
			holder = new ViewHolder();
			holder.ivImage = (ImageView) convertView.findViewById(R.id.ivImage);
			holder.tvName = (TextView) convertView.findViewById(R.id.tvName);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Both icon and name are set on every bind, because recycled cells still hold the previous
		// icon and name.
		holder.ivImage.setImageResource(icons[position]);
		holder.tvName.setText(names[position]);
		return convertView;
	}

	private class ViewHolder {
		ImageView ivImage;
		TextView tvName;
	}
}
