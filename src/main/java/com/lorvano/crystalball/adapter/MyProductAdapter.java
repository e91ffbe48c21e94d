/*
 * Binds the liked-products list to rows recycled through ViewHolder. Each row shows the image,
 * title, price and a heart icon that follows isCollect. Every heart shares one click listener from
 * the owner, which finds its row through the tag. The caller's list is held by reference, so
 * changes to it show after notifyDataSetChanged.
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
 * 我喜欢的商品格子，爱心的 tag 为行号
 */
public class MyProductAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<ProductBean> productData;
	private View.OnClickListener loveClickListener;

	public MyProductAdapter(Context context, ArrayList<ProductBean> productData, View.OnClickListener loveClickListener) {
		this.context = context;
		this.productData = productData;
		this.loveClickListener = loveClickListener;
	}

	@Override
	public int getCount() {
		return productData.size();
	}

	@Override
	public Object getItem(int position) {
		return productData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, not product ids, so they shift when the list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			// Inflated with a null parent, so the root's layout params are not applied.
			convertView = LayoutInflater.from(context).inflate(R.layout.adapter_myproduct, null);
			holder = new ViewHolder();
			holder.ivImage = (ImageView) convertView.findViewById(R.id.ivImage);
			holder.tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
			holder.tvPrice = (TextView) convertView.findViewById(R.id.tvPrice);
			holder.ivLove = (ImageView) convertView.findViewById(R.id.ivLove);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		ProductBean product = productData.get(position);
		// The placeholder is set first so a recycled row doesn't show the previous product's
		// picture while the new one loads.
		holder.ivImage.setImageResource(R.drawable.bg_product_default);
		ImageLoader.getInstance().displayImage(product.getImage(), holder.ivImage);
		holder.tvTitle.setText(product.getTitle());
		holder.tvPrice.setText(product.getPrice());
		// 复用的行会带着上一行的状态，两种情况都要设置
		if (product.isCollect()) {
			holder.ivLove.setImageResource(R.drawable.ic_me_love_selected);
		} else {
			holder.ivLove.setImageResource(R.drawable.ic_me_love_normal);
		}
		holder.ivLove.setOnClickListener(loveClickListener);
		// The tag is an Integer index into productData, so the listener must cast it back to
		// Integer. It is reset on every bind, so a recycled heart always points at its current
		// row.
		holder.ivLove.setTag(position);
		return convertView;
	}

	private class ViewHolder {
		ImageView ivImage;
		TextView tvTitle, tvPrice;
		ImageView ivLove;
	}
}
