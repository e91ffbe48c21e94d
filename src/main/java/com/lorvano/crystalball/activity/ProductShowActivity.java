/*
 * Shows one product's detail screen: the product id from the intent drives a detail request, and
 * its reply fills the title, price, description, love count and a paged image viewer. updateUI
 * stores a ProductBean as the detail button's tag and sets isCollect. onClick, submitLoveNum and
 * updateLoveView later read and flip that flag. Tapping the love count needs a logged-in user;
 * otherwise the login screen opens for a result, and the toggle is submitted when it returns code
 * 1. The share and detail buttons pass the id or the stored bean to other screens, and resume and
 * pause report page timing to the analytics agent.
 */
package com.lorvano.crystalball.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.solbetec.PageTurningView;
import com.lorvano.crystalball.R;
import com.lorvano.crystalball.bean.HttpParamsBean;
import com.lorvano.crystalball.bean.MyInfoBean;
import com.lorvano.crystalball.bean.ProductBean;
import com.lorvano.crystalball.util.HttpRequest;
import com.lorvano.crystalball.util.HttpResult;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class ProductShowActivity extends Activity implements View.OnClickListener {

    private TextView tvTitle;// 标题
    private PageTurningView imagesView;//商品图片
    private TextView tvLove, tvContent, tvPrice, tvImageIndex;
    private TextView tvDetail;

    /**
     * One ImageView per entry of images, in the same order; this is the item list handed to the
     * page-turning viewer.
     */
    private ArrayList<View> imagePages;
    /**
     * Holds the image URLs taken from img1 to img4 of the detail reply, keeping only the non-empty
     * ones.
     */
    private ArrayList<String> images;

    /**
     * Product id sent with the detail request, the share screen and the love toggle.
     */
    private String pid;//商品ID

    /**
     * Local copy of the server's collect flag: set from the detail reply, flipped only after a
     * love toggle succeeds, and read by updateLoveView to choose between +1 and -1.
     */
    private boolean isCollect = false;//是否收藏

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initView must run first, because init writes to tvImageIndex and tvLove and initEvent
        // attaches listeners to views that initView looks up.
        initView();
        init();
        initEvent();
    }

    private void initView() {
        // The layout has to be set before any findViewById call below, or those lookups find
        // nothing.
        setContentView(R.layout.activity_product_show);

        initTitleBar();
        imagesView = (PageTurningView) findViewById(R.id.ivImages);
        tvLove = (TextView) findViewById(R.id.tvLove);
        tvContent = (TextView) findViewById(R.id.tvContent);
        tvPrice = (TextView) findViewById(R.id.tvPrice);
        tvImageIndex = (TextView) findViewById(R.id.tvImageIndex);
        tvDetail = (TextView) findViewById(R.id.tvDetail);
    }

    private void initTitleBar() {
        ImageView ivLeft = (ImageView) findViewById(R.id.ivLeft);
        ivLeft.setImageResource(R.drawable.ic_title_back);
        ivLeft.setOnClickListener(this);

        ImageView ivRight = (ImageView) findViewById(R.id.ivRight);
        ivRight.setImageResource(R.drawable.ic_title_share);
        ivRight.setOnClickListener(this);

        tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTitle.setText(R.string.activity_productshow);
    }

    private void init() {
        // SearchActivity's result click puts the product id under this same "id" key.
        pid = getIntent().getStringExtra("id");

        requestOnlineData(pid);

        imagePages = new ArrayList<View>();
        images = new ArrayList<String>();

        // Placeholders until the reply arrives. updateLoveView later parses tvLove's text as an
        // integer, so the text must stay numeric.
        tvImageIndex.setText("0/0");
        tvLove.setText("0");
    }

    private void initEvent() {
        tvDetail.setOnClickListener(this);
        tvLove.setOnClickListener(this);
    }

    //网络请求
    private void requestOnlineData(String pid) {
        //拼装http参数
        HttpParamsBean httpParamsBean = new HttpParamsBean();
        httpParamsBean.setId(pid);

        HttpRequest httpRequest = new HttpRequest();
        // pack returns the bean whose key and value are posted as the "key" and "p" form fields.
        httpParamsBean = httpRequest.pack(this, httpParamsBean);

        RequestParams params = new RequestParams();
        params.put("key", httpParamsBean.getKey());
        params.put("p", httpParamsBean.getValue());

        HttpRequest.printUrl("http://www.shop.example/", "service_ball/ball/",
                "goods/getgoodsdetail.do", httpParamsBean.getKey(), httpParamsBean.getValue());

        HttpRequest.post("http://www.shop.example/", "service_ball/ball/", "goods/getgoodsdetail.do", params, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // On failure nothing is shown to the user, and the placeholders set in init stay
                // on screen.
                super.onFailure(statusCode, headers, throwable, errorResponse);

            }

            public void onFinish() {
            }

            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                HttpResult httpResult = new HttpResult();
                // The reply is decoded first; only code 0 leads to updateUI, and any other code
                // leaves the screen unchanged.
                JSONObject jobj = httpResult.decode(response);

                int code = jobj.optInt("code");
                if (code == 0) {
                    JSONObject product = jobj.optJSONObject("product");
                    updateUI(product);
                }
            }
        });
    }

    public void updateUI(JSONObject product) {
        String content = product.optString("goodsdetail");
        String price = product.optString("price");
        String title = product.optString("goodsname");
        String lovenum = product.optString("lovenum");
        String image = product.optString("img1");
        long taoId = product.optLong("taoid");
        int taoType = product.optInt("taotype");

        ProductBean productBean = new ProductBean();
        productBean.setTaoId(taoId);
        productBean.setTaoType(taoType);
        // The tag carries the Taobao id and type to the tvDetail click. Before this reply arrives
        // the tag is null and that click does nothing.
        tvDetail.setTag(productBean);

        // Each of img1 to img4 that is present is appended in order. For example, a product with
        // only img1 and img3 gets two pages.
        if (!isTextEmpty(image)) {
            images.add(image);
        }
        image = product.optString("img2");
        if (!isTextEmpty(image)) {
            images.add(image);
        }
        image = product.optString("img3");
        if (!isTextEmpty(image)) {
            images.add(image);
        }
        image = product.optString("img4");
        if (!isTextEmpty(image)) {
            images.add(image);
        }
        // Only the value 1 marks the product as collected; 0, a missing key or any other number
        // clears the flag.
        int collect = product.optInt("collect");
        if (collect == 1) {//收藏
            isCollect = true;
        } else {
            isCollect = false;
        }

        tvContent.setText(content);
        tvPrice.setText(price);
        tvLove.setText(lovenum);
        tvTitle.setText(title);

        if (isCollect) {
            Drawable drawable = getResources().getDrawable(R.drawable.ic_love_selected);
            // setCompoundDrawables draws using the drawable's own bounds, so without setBounds the
            // icon would have zero size.
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());//设置边界
            tvLove.setCompoundDrawables(drawable, null, null, null);
        } else {
            Drawable drawable = getResources().getDrawable(R.drawable.ic_love_normal);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());//设置边界
            tvLove.setCompoundDrawables(drawable, null, null, null);
        }

        // 设置商品图片
        ImageLoader imageLoader = ImageLoader.getInstance();
        // Each URL gets its own ImageView, and ImageLoader fills that view asynchronously, so
        // pages can appear before their pictures.
        for (int i = 0; i < images.size(); i++) {
            image = images.get(i);

            ImageView imageView = new ImageView(this);
            imageLoader.displayImage(image, imageView);
            imagePages.add(imageView);
        }

        final int imagesSize = images.size();
        // The viewer opens on its first page, so the counter starts at 1.
        tvImageIndex.setText("1/" + imagesSize);
        imagesView.setItems(imagePages).setPageTransformer(PageTurningView.Transformer.DepthPageTransformer)
                .setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                    @Override
                    public void onPageScrollStateChanged(int state) {
                    }

                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                        // position is the zero-based page and is added as a number before the
                        // string join. Page 0 of 3 shows "1/3", not "01/3".
                        tvImageIndex.setText(position + 1 + "/" + imagesSize);
                    }

                    @Override
                    public void onPageSelected(int position) {
                    }
                });
    }

    /**
     * Besides null and "", the literal text "null" also counts as empty, because optString turns a
     * JSON null into that string.
     */
    private boolean isTextEmpty(String text) {
        if (text == null || text.length() == 0 || text.equals("null")) {
            return true;
        }

        return false;
    }

    @Override
    public void onClick(View v) {
        // A single Intent serves both the share branch and the login branch.
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.ivLeft:
                finish();
                break;
            case R.id.ivRight:
                // The share screen receives type 2 together with this product's id.
                intent.putExtra("type", 2);
                intent.putExtra("id", pid);
                intent.setClass(ProductShowActivity.this, ShareActivity.class);
                startActivity(intent);
                break;
            case R.id.tvDetail:
                ProductBean productBean = (ProductBean) tvDetail.getTag();
                if (productBean == null) {
                    break;
                }
                long taoId = productBean.getTaoId();
                int taoType = productBean.getTaoType();
                TaobaoShowActivity.showTaoke(this, taoId, taoType);// 淘客详情
                break;
            case R.id.tvLove:
                MyInfoBean myInfoBean = MyInfoBean.getInstance();
                // A logged-in user toggles right away; anyone else is sent to login first.
                if (myInfoBean.isLogin()) {
                    submitLoveNum();
                } else {
                    intent.setClass(this, LoginActivity.class);
                    // The request code is 1, and onActivityResult acts on a result code of 1.
                    startActivityForResult(intent, 1);
                }
                break;
            default:
                break;
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A result code of 1 from the screen started here runs the love toggle that the login
        // prompt interrupted; any other code does nothing.
        if (resultCode == 1) {
            submitLoveNum();
        }
    }

    private void updateLoveView() {
        // Reads the current count back from the view. For example, "12" becomes 13 after
        // collecting, or 11 after uncollecting, because isCollect has already been flipped by the
        // caller.
        String love = tvLove.getText().toString();
        int num = Integer.valueOf(love);
        if (isCollect) {
            tvLove.setText(String.valueOf(num + 1));

            Drawable drawable = getResources().getDrawable(R.drawable.ic_love_selected);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());//设置边界
            tvLove.setCompoundDrawables(drawable, null, null, null);
        } else {
            tvLove.setText(String.valueOf(num - 1));

            Drawable drawable = getResources().getDrawable(R.drawable.ic_love_normal);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());//设置边界
            tvLove.setCompoundDrawables(drawable, null, null, null);
        }
    }

    // 提交喜欢数量
    private void submitLoveNum() {
        // 拼装http参数
        HttpParamsBean httpParamsBean = new HttpParamsBean();
        httpParamsBean.setProductId(pid);
        // The status sent is the state before the change: 1 while the item is currently collected
        // and 0 while it is not.
        if (isCollect) {
            httpParamsBean.setStatus(1);
        } else {
            httpParamsBean.setStatus(0);
        }

        HttpRequest httpRequest = new HttpRequest();
        httpParamsBean = httpRequest.pack(this, httpParamsBean);

        RequestParams params = new RequestParams();
        params.put("key", httpParamsBean.getKey());
        params.put("p", httpParamsBean.getValue());
        HttpRequest.post("http://www.shop.example/", "service_ball/ball/", "goods/storegoods.do", params,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);

                        HttpResult httpResult = new HttpResult();
                        JSONObject jobj = httpResult.decode(response);

                        int code = jobj.optInt("code");

                        if (code == 0) {
                            // The flag is flipped before updateLoveView, because that method
                            // decides between +1 and -1 from the new value.
                            isCollect = !isCollect;
                            updateLoveView();
                        }
                    }
                });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The page name "product" here pairs with onPageStart in onResume so the analytics agent
        // can time this screen.
        MobclickAgent.onPageEnd("product");
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("product");
        MobclickAgent.onResume(this);
    }

	@Override
	protected void attachBaseContext(Context newBase) {
		// Wrapping the base context lets Calligraphy apply its fonts to views that this activity
		// inflates.
		super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
	}
}
