/*
 * Feeds a list of TopicBean items into rows showing a cover, a title and a love counter. The
 * counter's background marks whether the topic is collected, and its text is getLoveNum. A
 * caller-supplied listener handles taps on the counter and reads the row position from the view's
 * tag. Rows are recycled through a ViewHolder stored as the view's tag.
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

public class TopicAdapter extends BaseAdapter {

	private ArrayList<TopicBean> data;
	private Context context;
	private View.OnClickListener loveClickListener;
	
	public TopicAdapter(Context context,ArrayList<TopicBean> data,View.OnClickListener loveClickListener) {
		this.context = context;
		this.data = data;
		this.loveClickListener=loveClickListener;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater layoutInflater=(LayoutInflater)context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewHolder holder;
		if (convertView == null) {
			// Inflating with a null parent means the layout parameters declared on the XML root
			// are not applied by the inflater.
			convertView = layoutInflater.inflate(R.layout.adapter_main_topic, null);
			holder = new ViewHolder();
			
			holder.ivImage = (ImageView) convertView.findViewById(R.id.ivImage);
			holder.tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
			holder.tvLoveNum = (TextView) convertView.findViewById(R.id.tvLoveNum);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// The placeholder is set first so a reused row shows it rather than the old cover until
		// displayImage finishes.
		holder.ivImage.setImageResource(R.drawable.bg_topic_default);
		ImageLoader loader=ImageLoader.getInstance();
		loader.displayImage(data.get(position).getCover(), holder.ivImage);
		holder.tvTitle.setText(data.get(position).getTitle());
		if(data.get(position).isCollect()){
			holder.tvLoveNum.setBackgroundResource(R.drawable.bg_love_selected);
		}else{
			holder.tvLoveNum.setBackgroundResource(R.drawable.bg_love_normal);
		}
		holder.tvLoveNum.setText(String.valueOf(data.get(position).getLoveNum()));
		// Position is tagged on every bind, e.g. a recycled counter moved to row 4 now hands 4 to
		// the listener instead of its earlier row.
		holder.tvLoveNum.setTag(position);
		holder.tvLoveNum.setOnClickListener(loveClickListener);
		
		return convertView;
	}
	

	public static class ViewHolder {
		ImageView ivImage;
		TextView tvTitle;
		TextView tvLoveNum;
	}
}
