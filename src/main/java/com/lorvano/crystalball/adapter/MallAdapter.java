/*
 * Pages a ViewPager over caller-supplied views, one per product, binding productsData[i] into page
 * i. Each page shows the image through ImageLoader, a one-based position, a formatted count, the
 * text fields and the price as the score. Its exchange button carries the product bean as its tag,
 * so the single shared exchange listener knows which product to act on.
 */
package com.lorvano.crystalball.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.ryanharter.viewpager.PagerAdapter;
import com.lorvano.crystalball.R;
import com.lorvano.crystalball.bean.ProductBean;

import java.util.ArrayList;
import java.util.List;

public class MallAdapter extends PagerAdapter {

	/**
	 * Supplied by the caller; getCount uses its size, so every page index must also be a valid
	 * productsData index.
	 */
	private List<View> pagers = new ArrayList<View>();

	private ArrayList<ProductBean> productsData;

	private ProductViewHolder holder;

	private class ProductViewHolder {
		ImageView ivImage;

		TextView tvCount, tvIndex, tvTitle, tvContent, tvScore, tvExchange;
	}

	private View.OnClickListener exchangeClickListener;

	public MallAdapter(ArrayList<ProductBean> productsData, List<View> pagers,
			View.OnClickListener exchangeClickListener) {
		this.pagers = pagers;
		this.productsData = productsData;
		this.exchangeClickListener = exchangeClickListener;
	}

	@Override
	public int getCount() {
		return pagers.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int index) {
		View view = getProductView(index);
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	private View getProductView(int index) {
		View view = pagers.get(index);
		// Child views are looked up on a page's first visit only and cached in a holder stored as
		// the view's tag.
		if (view.getTag() == null) {
			holder = new ProductViewHolder();
			holder.ivImage = (ImageView) view.findViewById(R.id.ivImages);
			holder.tvCount = (TextView) view.findViewById(R.id.tvCount);
			holder.tvIndex = (TextView) view.findViewById(R.id.tvIndex);
			holder.tvTitle = (TextView) view.findViewById(R.id.tvTitle);
			holder.tvContent = (TextView) view.findViewById(R.id.tvContent);
			holder.tvScore = (TextView) view.findViewById(R.id.tvScore);
			holder.tvExchange = (TextView) view.findViewById(R.id.tvExchange);
			view.setTag(holder);
		} else {
			holder = (ProductViewHolder) view.getTag();
		}
		final ProductBean para = productsData.get(index);
		// Image.
		ImageLoader imageLoader = ImageLoader.getInstance();
		imageLoader.displayImage(para.getImage(), holder.ivImage);
		// Info.
		holder.tvIndex.setText(String.valueOf(index + 1));
		String productCount = view.getContext().getString(R.string.mall_product_count);
		// The mall_product_count format string is filled with the product's count.
		holder.tvCount.setText(String.format(productCount, para.getCount()));
		holder.tvTitle.setText(para.getTitle());
		holder.tvContent.setText(para.getDetail());
		holder.tvScore.setText(para.getPrice());
		// Exchange.
		holder.tvExchange.setOnClickListener(exchangeClickListener);
		// The tag carries the whole bean, so the exchange listener does not need to look the
		// product up again.
		holder.tvExchange.setTag(para);
		return view;
	}
}
