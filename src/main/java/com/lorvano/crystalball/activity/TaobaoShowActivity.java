/*
 * Opens a product page in an in-app WebView for an item id carried in the intent. Callers use
 * showTaoke, which stores taoId and taoType as extras. init reads them back under the same keys
 * and builds the page URL. Back steps through the WebView's history before leaving, and the page
 * is reported to MobclickAgent as "taobao_show".
 */
package com.lorvano.crystalball.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvano.crystalball.R;
import com.umeng.analytics.MobclickAgent;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * 淘客商品详情：taoType 0 为淘宝商品页，1 为天猫商品页
 */
public class TaobaoShowActivity extends Activity implements View.OnClickListener {
    private WebView webView;

    /**
     * The extra names written here must match the ones read in init.
     */
    public static void showTaoke(Context context, long taoId, int taoType) {
        Intent intent = new Intent(context, TaobaoShowActivity.class);
        intent.putExtra("taoId", taoId);
        intent.putExtra("taoType", taoType);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        init();
    }

    private void initView() {
        setContentView(R.layout.activity_taobaoshow);
        initTitleBar();
        webView = (WebView) findViewById(R.id.webView);
    }

    private void initTitleBar() {
        ImageView ivLeft = (ImageView) findViewById(R.id.ivLeft);
        ivLeft.setImageResource(R.drawable.ic_title_back);
        ivLeft.setOnClickListener(this);
        ImageView ivRight = (ImageView) findViewById(R.id.ivRight);
        ivRight.setVisibility(View.GONE);
        TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTitle.setText(R.string.activity_taobaoshow);
    }

    private void init() {
        // A missing taoId reads as 0. A missing taoType also reads as 0, which picks the default
        // host.
        long taoId = getIntent().getLongExtra("taoId", 0);
        int taoType = getIntent().getIntExtra("taoType", 0);
        String url;
        // Only taoType 1 picks the first URL. Both 0 and every other value take the second. For
        // example, taoId 123 with taoType 1 ends in "item.htm?id=123" on the first host.
        if (taoType == 1) {
            url = "https://detail.tmall.com/item.htm?id=" + taoId;
        } else {
            url = "https://item.taobao.com/item.htm?id=" + taoId;
        }
        webView.getSettings().setJavaScriptEnabled(true);
        // 页面内跳转留在本界面
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivLeft:
                finish();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back pops WebView history first, so pages opened from links are undone one by one before
        // the activity finishes. The title-bar arrow finishes right away.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("taobao_show");
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("taobao_show");
        MobclickAgent.onResume(this);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
