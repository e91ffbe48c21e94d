/*
 * Binds search results to recycled grid cells through ViewHolder, filling image, title, price and
 * love count from each ProductBean. The list is held by reference, so changes the caller makes to
 * it appear after notifyDataSetChanged.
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
import com.lorvano.crystalball.bean.ProductBean;

import java.util.ArrayList;

/**
 * 搜索结果格子：图片、名称、价格、喜欢数
 */
public class SearchResultAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<ProductBean> data;

	public SearchResultAdapter(Context context, ArrayList<ProductBean> data) {
		this.context = context;
		this.data = data;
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
		// Ids are positions, so they change whenever results are inserted or reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.adapter_search_result, null);
			holder = new ViewHolder();
			holder.ivImage = (ImageView) convertView.findViewById(R.id.ivImage);
			holder.tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
			holder.tvPrice = (TextView) convertView.findViewById(R.id.tvPrice);
			holder.tvLove = (TextView) convertView.findViewById(R.id.tvLove);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		ProductBean product = data.get(position);
		// The placeholder is set before loading so a reused cell never keeps the old picture.
		// ImageLoader replaces it when the load completes.
		holder.ivImage.setImageResource(R.drawable.bg_product_default);
		ImageLoader.getInstance().displayImage(product.getImage(), holder.ivImage);
		holder.tvTitle.setText(product.getTitle());
		holder.tvPrice.setText(product.getPrice());
		// String.valueOf is required here, because passing the int directly would call
		// setText(int) and look it up as a resource id.
		holder.tvLove.setText(String.valueOf(product.getLoveNum()));
		return convertView;
	}

	private class ViewHolder {
		ImageView ivImage;
		TextView tvTitle, tvPrice, tvLove;
	}
}
