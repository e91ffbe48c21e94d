/*
 * Shows one topic as ViewPager pages: a cover page from the topic object, then one page per
 * product, all fetched in one request at start. The adapter is built over the pagers and
 * productsData lists before the reply arrives. The reply appends to those lists and then notifies
 * the adapter. Love taps on a product or on the title icon post a status to the server, going
 * through LoginActivity first when MyInfoBean shows no login. The share icons fetch share data and
 * post it to Weibo or WeChat Moments.
 */
package com.lorvano.crystalball.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ryanharter.viewpager.ViewPager;
import com.lorvano.crystalball.R;
import com.lorvano.crystalball.adapter.DetailAdapter;
import com.lorvano.crystalball.bean.HttpParamsBean;
import com.lorvano.crystalball.bean.MyInfoBean;
import com.lorvano.crystalball.bean.ProductBean;
import com.lorvano.crystalball.util.HttpRequest;
import com.lorvano.crystalball.util.HttpResult;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * 专题详情界面
 */
public class DetailActivity extends Activity implements View.OnClickListener {

    private ViewPager mPager;
    private ImageView ivMore;
    private ImageView ivCollect;
    private ImageView ivBack;
    /**
     * 分享
     */
    private ImageView ivWechat;
    private ImageView ivWeibo;


    /**
     * Receives the pagers and productsData lists, which the request reply appends to before
     * calling notifyDataSetChanged.
     */
    private DetailAdapter detailAdapter;
    // viewpager数据
    private List<View> pagers = new ArrayList<View>();
    /**
     * Product i here matches page i+1 in pagers, because the cover page is inserted at index 0.
     */
    private ArrayList<ProductBean> productsData;
    // 专题id
    private String topicId;
    // 数据类型，2为图片
    private int type;
    /**
     * Topic collect state. It is seeded from the reply's "collect" field (1 means true) and
     * flipped only after the server answers with code 0.
     */
    private boolean collect = false;
    // 判断用户喜欢的是哪个产品
    private View clickView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        init();
        initEvent();
    }

    private void initView() {
        setContentView(R.layout.activity_detail);
        mPager = (ViewPager) findViewById(R.id.pager);
        ivMore = (ImageView) findViewById(R.id.ivMore);
        ivCollect = (ImageView) findViewById(R.id.ivCollect);
        ivBack = (ImageView) findViewById(R.id.ivBack);

        ivWeibo = (ImageView) findViewById(R.id.ivWeibo);
        ivWechat = (ImageView) findViewById(R.id.ivWechat);
    }

    private void init() {
        // A missing extra defaults to 1, which selects the by-topic endpoint in requestOnLineData.
        type = getIntent().getIntExtra("type", 1);

        // ShareSDK is set up here, before any share icon can be tapped.
        ShareSDK.initSDK(this);

        productsData = new ArrayList<ProductBean>();
        topicId = getIntent().getStringExtra("id");

        // The reply handler calls detailAdapter.notifyDataSetChanged, so the adapter assigned
        // below must exist by the time the reply is handled.
        requestOnLineData(topicId);

        detailAdapter = new DetailAdapter(productsData, pagers, loveClickListener, detailClickListener);

        mPager.setAdapter(detailAdapter);
    }

    private void initEvent() {
        ivMore.setOnClickListener(this);
        ivCollect.setOnClickListener(this);
        ivBack.setOnClickListener(this);
        ivWeibo.setOnClickListener(this);
        ivWechat.setOnClickListener(this);
    }

    /**
     * 跟新产品是否喜欢状态
     */
    private void updateProductLoveStatus(View v) {
        TextView textView = (TextView) v;
        // The label's tag is parsed as an index into productsData, so tag "3" selects the fourth
        // product.
        int index = Integer.valueOf(textView.getTag().toString());
        boolean isCollect = productsData.get(index).isCollect();
        // The icon and the bean flip at once, before the server answers. isCollect keeps the state
        // from before the tap.
        if (!isCollect) {
            Drawable drawable = getResources().getDrawable(R.drawable.ic_love_selected);
            // setCompoundDrawables draws nothing without bounds, so the bounds are set to the
            // drawable's minimum size.
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable
                    .getMinimumHeight());
            textView.setCompoundDrawables(drawable, null, null, null);
            productsData.get(index).setCollect(true);
        } else {
            Drawable drawable = getResources().getDrawable(R.drawable.ic_love_normal);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable
                    .getMinimumHeight());
            textView.setCompoundDrawables(drawable, null, null, null);
            productsData.get(index).setCollect(false);
        }

        String productId = productsData.get(index).getProductId();
        // The pre-tap state is passed on, so the server gets status 1 when the product was
        // collected before the tap and 0 when it was not.
        submitLoveNum(productId, index, isCollect);
    }

    private void submitLoveNum(String productId, final int index, final boolean isCollect) {
        HttpParamsBean bean = new HttpParamsBean();
        bean.setProductId(productId);
        if (isCollect) {
            bean.setStatus(1);
        } else {
            bean.setStatus(0);
        }
        HttpRequest httpRequest = new HttpRequest();
        // The packed bean's key and value are sent as the "key" and "p" form fields, the same
        // shape every request in this screen uses.
        bean = httpRequest.pack(this, bean);
        RequestParams params = new RequestParams();
        params.put("key", bean.getKey());
        params.put("p", bean.getValue());

        HttpRequest.post("http://www.crystalapp.example/", "service_ball/ball/", "goods/storegoods.do", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                HttpResult httpResult = new HttpResult();
                JSONObject jsonObj = httpResult.decode(response);

                // Only code 0 counts as success. On success the bean is set to the flipped state,
                // matching what updateProductLoveStatus already set; any other code leaves the
                // earlier flip in place.
                int returnCode = jsonObj.optInt("code");
                if (returnCode == 0) {
                    productsData.get(index).setCollect(!isCollect);
                }
            }

        });
    }

    @Override
    public void onClick(View v) {
        // One Intent is built up front and filled only by the branches that start an activity.
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.ivBack:
                finish();
                break;
            case R.id.ivWechat:
                // The second argument picks the platform in requestShareData: 1 posts to WeChat
                // Moments, 0 to Weibo.
                requestShareData(topicId, 1);
                break;
            case R.id.ivWeibo:
                requestShareData(topicId, 0);
                break;
            case R.id.ivMore:
                // ShareActivity receives type 1 and the topic id.
                intent.putExtra("type", 1);
                intent.putExtra("id", topicId);
                intent.setClass(this, ShareActivity.class);
                startActivity(intent);
                break;
            case R.id.ivCollect:
                MyInfoBean myInfoBean = MyInfoBean.getInstance();
                // 判断用户是否已登录
                if (myInfoBean.isLogin()) {
                    // 跟新用户收藏专题状态
                    updateTopicLoveStatus();
                } else {
                    intent.setClass(this, LoginActivity.class);
                    // Request code 1. onActivityResult branches on it, where 1 resumes the topic
                    // toggle.
                    startActivityForResult(intent, 1);
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A login answers 1: request code 1 repeats the topic collect, and 2 repeats the product
        // tap kept in clickView.
        if (resultCode == 1 && requestCode == 1) {
            updateTopicLoveStatus();

        } else if (resultCode == 1 && requestCode == 2) {
            updateProductLoveStatus(clickView);
        }
    }

    /**
     * Sends the topic id with status 1 if the topic is collected now and 0 if not. collect and the
     * title icon change only when the reply's code is 0, so a failed request leaves both as they
     * were.
     */
    private void updateTopicLoveStatus() {
        HttpParamsBean bean = new HttpParamsBean();
        bean.setId(topicId);
        if (collect) {
            bean.setStatus(1);
        } else {
            bean.setStatus(0);
        }

        HttpRequest httpRequest = new HttpRequest();
        bean = httpRequest.pack(this, bean);

        RequestParams params = new RequestParams();
        params.put("key", bean.getKey());
        params.put("p", bean.getValue());
        HttpRequest.post("http://www.crystalapp.example/", "service_ball/ball/", "topic/storetopic.do", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                HttpResult httpResult = new HttpResult();
                JSONObject jsonObj = httpResult.decode(response);

                int returnCode = jsonObj.optInt("code");
                if (returnCode == 0) {
                    if (collect) {
                        collect = false;
                        ivCollect.setImageResource(R.drawable.ic_title_love_normal);
                    } else {
                        collect = true;
                        ivCollect.setImageResource(R.drawable.ic_title_love_selected);
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);

            }
        });
    }

    /**
     * 分享微博
     *
     * @param image
     */
    private void shareToWeibo(String content, String image) {
        // With a null listener, the outcome of the share is not reported back to this screen.
        Platform.ShareParams sp = new Platform.ShareParams();

        sp.setText(content);
        sp.setImageUrl(image);
        Platform sinaWeibo = ShareSDK.getPlatform(SinaWeibo.NAME);
        sinaWeibo.setPlatformActionListener(null);
        sinaWeibo.share(sp);
    }

    private void shareToWechatMoments(String title, String content, String image, String url) {
        Platform.ShareParams sp = new Platform.ShareParams();
        sp.setTitle(title);
        sp.setText(content);
        sp.setImageUrl(image);
        sp.setUrl(url);
        sp.setShareType(2);
        Platform wechatMoments = ShareSDK.getPlatform(WechatMoments.NAME);
        wechatMoments.setPlatformActionListener(null);
        wechatMoments.share(sp);
    }

    /**
     * view PagerCover
     */
    private void initCoverView(JSONObject entity) {
        // Builds the cover page from the topic object and syncs the title collect icon with the
        // server's state.
        LayoutInflater inflater = LayoutInflater.from(this);
        View layoutView = inflater.inflate(R.layout.view_product_cover, null);
        ImageView ivCoverTop = (ImageView) layoutView.findViewById(R.id.ivCoverTop);
        ImageView ivContent = (ImageView) layoutView.findViewById(R.id.ivContent);
        String url = entity.optString("cover");
        String topicDetail = entity.optString("topicdetail");
        // Seeding collect here means the next collect tap sends the status the server reported.
        collect = entity.optInt("collect") == 1;
        ImageLoader imageLoader = ImageLoader.getInstance();
        imageLoader.displayImage(url, ivCoverTop);
        imageLoader.displayImage(topicDetail, ivContent);
        // Inserting at index 0 puts the cover before the product pages even if pagers already
        // holds views.
        pagers.add(0, layoutView);

        if (collect) {
            ivCollect.setImageResource(R.drawable.ic_title_love_selected);
        } else {
            ivCollect.setImageResource(R.drawable.ic_title_love_normal);
        }
    }

    /**
     * view PagerDetail
     */
    private void initDetailView(JSONArray productArray) {
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        // Each product adds one inflated page and one bean in step, keeping page i+1 matched to
        // productsData[i]. Nothing is written into the inflated view here.
        for (int i = 0; i < productArray.length(); i++) {
            View layoutView = layoutInflater.inflate(R.layout.view_product_detail, null);
            JSONObject productObj = productArray.optJSONObject(i);
            String title = productObj.optString("goodsname");
            String detail = productObj.optString("goodsdetail");
            // This local type hides the screen's own type field inside the loop.
            int type = productObj.optInt("type");
            String price = productObj.optString("price");
            String productId = productObj.optString("productid");
            long taoid = productObj.optLong("taoid");
            int taoType = productObj.optInt("taotype");
            String image = productObj.optString("img1");
            // A product counts as collected only when its "collect" field is exactly 1.
            boolean collect = productObj.optInt("collect") == 1;

            ProductBean productBean = new ProductBean();
            productBean.setProductId(productId);
            productBean.setTitle(title);
            productBean.setDetail(detail);
            productBean.setPrice(price);
            productBean.setCollect(collect);
            productBean.setImage(image);
            productBean.setTaoId(taoid);
            productBean.setTaoType(taoType);
            productBean.setType(type);
            productsData.add(productBean);
            pagers.add(layoutView);
        }
    }

    /**
     * 请求线上专题数据
     */
    private void requestOnLineData(String id) {
        HttpParamsBean bean = new HttpParamsBean();
        bean.setId(id);
        HttpRequest httpRequest = new HttpRequest();
        bean = httpRequest.pack(this, bean);
        RequestParams params = new RequestParams();
        params.put("key", bean.getKey());
        params.put("p", bean.getValue());

        // Any type other than 2, including the default 1, fetches the products by topic.
        String site;
        // 2为图片
        if (type == 2) {
            site = "goods/goodslistbypic.do";
        } else {
            site = "goods/goodslistbytopic.do";
        }
        HttpRequest.printUrl("http://www.crystalapp.example/", "service_ball/ball/", site, bean.getKey(), bean.getValue());
        HttpRequest.post("http://www.crystalapp.example/", "service_ball/ball/", site, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                HttpResult httpResult = new HttpResult();
                JSONObject jsonObj = httpResult.decode(response);

                int returnCode = jsonObj.optInt("code");
                // Any nonzero code leaves pagers and productsData empty, and the adapter is not
                // notified.
                if (returnCode == 0) {
                    JSONObject topicObj = jsonObj.optJSONObject("topic");
                    JSONArray productArray = jsonObj.optJSONArray("product");
                    // 初始化专题详情显示
                    initCoverView(topicObj);
                    initDetailView(productArray);
                    detailAdapter.notifyDataSetChanged();
                }
            }

        });
    }

    /**
     * 请求分享数据
     *
     * @param topicId
     */
    private void requestShareData(String topicId, final int type) {
        HttpParamsBean bean = new HttpParamsBean();
        bean.setId(topicId);
        // Share requests always send status 1.
        bean.setStatus(1);
        HttpRequest httpRequest = new HttpRequest();
        bean = httpRequest.pack(this, bean);
        RequestParams params = new RequestParams();
        params.put("key", bean.getKey());
        params.put("p", bean.getValue());

        HttpRequest.printUrl("http://www.crystalapp.example/", "service_ball/ball/", "goods/getshare.do", bean.getKey(), bean.getValue());
        HttpRequest.post("http://www.crystalapp.example/", "service_ball/ball/", "goods/getshare.do", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                HttpResult httpResult = new HttpResult();
                JSONObject jsonObj = httpResult.decode(response);

                int returnCode = jsonObj.optInt("code");
                if (returnCode == 0) {
                    JSONObject shareObj = jsonObj.optJSONObject("share");
                    String title = shareObj.optString("title");
                    String url = shareObj.optString("url");
                    String content = shareObj.optString("info");
                    String image = shareObj.optString("image");
                    // 0 comes from the Weibo icon; any other value posts to WeChat Moments.
                    if (type == 0) {
                        shareToWeibo(content, image);
                    } else {
                        shareToWechatMoments(title, content, image, url);
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                // 分享失败
            }
        });
    }

    // 喜欢产品监听
    private View.OnClickListener loveClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Stored so onActivityResult can replay this tap after the login for request code 2.
            clickView = v;
            MyInfoBean myInfoBean = MyInfoBean.getInstance();
            // 判断用户是否已登录
            if (myInfoBean.isLogin()) {
                updateProductLoveStatus(clickView);
            } else {
                Intent intent = new Intent();
                intent.setClass(DetailActivity.this, LoginActivity.class);
                startActivityForResult(intent, 2);
            }
        }
    };

    private View.OnClickListener detailClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The product page's tag must hold its ProductBean; any other tag makes this cast
            // throw.
            ProductBean productBean = (ProductBean) v.getTag();
            long taoId = productBean.getTaoId();

            int taoType = productBean.getTaoType();

            // showTaoke receives the product's taoId and taoType.
            TaobaoShowActivity.showTaoke(DetailActivity.this, taoId, taoType);
        }
    };

    /**
     * Reports the "topic_detail" page to the analytics agent, ending it here and starting it again
     * in onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("topic_detail");
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("topic_detail");
        MobclickAgent.onResume(this);
    }
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
