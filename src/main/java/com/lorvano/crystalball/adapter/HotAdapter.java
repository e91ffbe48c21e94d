/*
 * Binds the products in data to rows of adapter_main_hot, recycling each row through a ViewHolder
 * kept in the row's tag. Each bind resets the image to a default before ImageLoader loads the
 * product's image, chooses the heart icon from isCollect and shows the love and share counts in
 * full-width parentheses. Tags let the shared listeners tell which item was clicked: the image and
 * the share area carry the product id, while the love and share count views carry the row index.
 */
package com.lorvano.crystalball.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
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

public class HotAdapter extends BaseAdapter {

    private Context context;

    private ArrayList<ProductBean> data;

    private View.OnClickListener shareClickListener, loveClickListener, productClickListener;

    public HotAdapter(Context context, ArrayList<ProductBean> data,
                      View.OnClickListener loveClickListener, View.OnClickListener shareClickListener,
                      View.OnClickListener productClickListener) {
        this.context = context;
        this.data = data;
        this.loveClickListener = loveClickListener;
        this.shareClickListener = shareClickListener;
        this.productClickListener = productClickListener;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int index) {
        return data.get(index);
    }

    @Override
    public long getItemId(int index) {
        // The row position doubles as the item id.
        return index;
    }

    @Override
    public View getView(final int index, View convertView, ViewGroup viewGroup) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewHolder holder;
        // A row is inflated and its child views looked up only when no recycled view is offered;
        // otherwise the cached holder is reused.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.adapter_main_hot, null);
            holder = new ViewHolder();
            holder.loveView = convertView.findViewById(R.id.loveView);
            holder.shareView = convertView.findViewById(R.id.shareView);
            holder.ivImage = (ImageView) convertView.findViewById(R.id.ivImage);
            holder.tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
            holder.tvPrice = (TextView) convertView.findViewById(R.id.tvPrice);
            holder.tvLove = (TextView) convertView.findViewById(R.id.tvLove);
            holder.ivLove = (TextView) convertView.findViewById(R.id.ivLove);
            holder.tvShare = (TextView) convertView.findViewById(R.id.tvShare);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Resetting to the default first keeps a recycled row from showing the previous product's
        // image while the new one loads.
        holder.ivImage.setImageResource(R.drawable.bg_product_default);
        // Image.
        ImageLoader imageLoader = ImageLoader.getInstance();
        imageLoader.displayImage(data.get(index).getImage(), holder.ivImage);
        holder.ivImage.setOnClickListener(productClickListener);
        // productClickListener receives the image view, and this tag gives it the product id.
        holder.ivImage.setTag(data.get(index).getProductId());
        // Love || Collect.
        boolean isLove = data.get(index).isCollect();
        if (isLove) {
            Drawable drawable = context.getResources().getDrawable(R.drawable.ic_love_small_selected);
            // setCompoundDrawables needs explicit bounds, set here to the drawable's minimum size.
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            holder.ivLove.setCompoundDrawables(drawable, null, null, null);
        } else {
            Drawable drawable = context.getResources().getDrawable(R.drawable.ic_love_small_normal);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            holder.ivLove.setCompoundDrawables(drawable, null, null, null);
        }
        holder.tvTitle.setText(data.get(index).getTitle());
        holder.tvPrice.setText(data.get(index).getPrice());
        // Example: a loveNum of 12 is shown as "（12）".
        holder.tvLove.setText("（" + data.get(index).getLoveNum() + "）");
        holder.tvLove.setTag(index);
        holder.tvShare.setText("（" + data.get(index).getShareNum() + "）");
        holder.tvShare.setTag(index);
        // Event.
        holder.loveView.setOnClickListener(loveClickListener);
        holder.shareView.setOnClickListener(shareClickListener);
        holder.shareView.setTag(data.get(index).getProductId());
        return convertView;
    }

    private class ViewHolder {
        View loveView, shareView;
        /**
         * ivLove is a TextView that shows the heart as a left compound drawable.
         */
        TextView ivLove, tvLove, tvShare;
        ImageView ivImage;
        TextView tvTitle, tvPrice;
    }
}
