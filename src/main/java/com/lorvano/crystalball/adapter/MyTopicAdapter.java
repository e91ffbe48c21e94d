/*
 * Binds a list of TopicBean items to rows that show a cover image loaded through the shared
 * ImageLoader, the title, and a heart icon whose picture reflects isCollect. Every heart shares
 * one click listener supplied by the caller. Each heart carries its row position as a tag, so that
 * listener can find the matching item in the same list.
 */
package com.lorvano.crystalball.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.lorvano.crystalball.R;
import com.lorvano.crystalball.bean.TopicBean;

import java.util.ArrayList;

public class MyTopicAdapter extends BaseAdapter {
	private ArrayList<TopicBean> topicData;
	private Context context;
	private View.OnClickListener loveClickListener;

	public MyTopicAdapter(Context context, ArrayList<TopicBean> topicData, View.OnClickListener loveClickListener) {
		this.context = context;
		this.topicData = topicData;
		this.loveClickListener = loveClickListener;
	}

	@Override
	public int getCount() {
		return topicData.size();
	}

	@Override
	public Object getItem(int position) {
		return topicData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater layoutInflater = LayoutInflater.from(context);
		ViewHolder holder;
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.adapter_mytopic, null);
			holder = new ViewHolder();
			holder.ivPicture = (ImageView) convertView.findViewById(R.id.ivPicture);
			holder.tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
			holder.ivLove = (ImageView) convertView.findViewById(R.id.ivLove);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Recycled rows are reset to the default background with no image before the load starts,
		// so the previous row's cover does not show while the new one arrives.
		holder.ivPicture.setBackgroundResource(R.drawable.bg_mytopic_default);
		holder.ivPicture.setImageDrawable(null);
		TopicBean topic = topicData.get(position);
		ImageLoader loader = ImageLoader.getInstance();
		loader.displayImage(topic.getCover(), holder.ivPicture);
		holder.tvTitle.setText(topic.getTitle());
		if (topic.isCollect()) {
			holder.ivLove.setImageResource(R.drawable.ic_me_love_selected);
		} else {
			holder.ivLove.setImageResource(R.drawable.ic_me_love_normal);
		}
		holder.ivLove.setOnClickListener(loveClickListener);
		// The tag is rewritten on every bind because a recycled icon would otherwise report the
		// position it was first created for.
		holder.ivLove.setTag(position);

		return convertView;
	}

	private class ViewHolder {
		ImageView ivPicture;
		TextView tvTitle;
		ImageView ivLove;
	}
}
