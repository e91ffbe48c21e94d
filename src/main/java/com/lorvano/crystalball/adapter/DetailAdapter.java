/*
 * Pages a ViewPager over a caller-supplied list of views: page 0 is shown as given and every later
 * page is filled from productsData, offset by one. Each product page gets its image through
 * ImageLoader, its text fields and a heart whose icon follows isCollect. The heart's tag is the
 * product's list index and the detail button's tag is the product itself, so the shared love and
 * detail listeners can tell which product was hit.
 */
package com.lorvano.crystalball.adapter;

import android.graphics.drawable.Drawable;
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

public class DetailAdapter extends PagerAdapter {

    /**
     * Supplied by the caller; getCount uses its size, so it must hold one more view than
     * productsData has products.
     */
    private List<View> pagers = new ArrayList<>();

    private ArrayList<ProductBean> productsData;

    /**
     * Reused on every call and only meaningful while getProductView is binding a page.
     */
    private ProductViewHolder holder;

    private class ProductViewHolder {
        ImageView ivImage;

        TextView tvIndex, tvTitle, tvContent, tvPrice, tvDetail, tvLove;
    }

    private View.OnClickListener detailClickListener, loveClickListener;

    public DetailAdapter(ArrayList<ProductBean> data, List<View> pagers, View.OnClickListener loveClickListener,
                         View.OnClickListener detailClickListener) {
        this.pagers = pagers;
        this.productsData = data;
        this.detailClickListener = detailClickListener;
        this.loveClickListener = loveClickListener;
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
    public Object instantiateItem(ViewGroup container, int position) {
        View view;
        // Page 0 is added exactly as supplied, with no product bound to it.
        if (position == 0) {
            view = pagers.get(0);
        } else {
            view = getProductView(position);
        }
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    private View getProductView(int index) {
        View view = pagers.get(index);
        // On a page's first visit the child views are looked up once and cached in a holder stored
        // as the view's tag.
        if (view.getTag() == null) {
            holder = new ProductViewHolder();
            holder.ivImage = (ImageView) view.findViewById(R.id.ivImages);
            holder.tvIndex = (TextView) view.findViewById(R.id.tvIndex);
            holder.tvTitle = (TextView) view.findViewById(R.id.tvTitle);
            holder.tvContent = (TextView) view.findViewById(R.id.tvContent);
            holder.tvPrice = (TextView) view.findViewById(R.id.tvPrice);
            holder.tvDetail = (TextView) view.findViewById(R.id.tvDetail);
            holder.tvLove = (TextView) view.findViewById(R.id.tvLove);
            view.setTag(holder);
        } else {
            holder = (ProductViewHolder) view.getTag();
        }
        // Example: page 3 binds productsData[2] and shows "3" as its index.
        ProductBean para = productsData.get(index - 1);
        ImageLoader imageLoader = ImageLoader.getInstance();
        imageLoader.displayImage(para.getImage(), holder.ivImage);
        holder.tvIndex.setText(String.valueOf(index));
        holder.tvTitle.setText(para.getTitle());
        holder.tvContent.setText(para.getDetail());
        holder.tvPrice.setText(para.getPrice());

        holder.tvDetail.setOnClickListener(detailClickListener);
        holder.tvDetail.setTag(para);

        boolean isCollect = para.isCollect();
        if (isCollect) {
            Drawable drawable = view.getResources().getDrawable(R.drawable.ic_love_selected);
            // setCompoundDrawables draws nothing without bounds, so they are set to the drawable's
            // minimum size.
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            holder.tvLove.setCompoundDrawables(drawable, null, null, null);
        } else {
            Drawable drawable = view.getResources().getDrawable(R.drawable.ic_love_normal);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            holder.tvLove.setCompoundDrawables(drawable, null, null, null);
        }
        // The tag is the productsData index, which is one less than the page number.
        holder.tvLove.setTag(index - 1);
        holder.tvLove.setOnClickListener(loveClickListener);
        return view;
    }
}
