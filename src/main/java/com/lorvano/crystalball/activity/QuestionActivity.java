/*
 * Shows a title bar with a back arrow and a WebView that loads a page bundled in the assets.
 * initView must run before init, because init uses the webView field. onResume and onPause report
 * the named page "question" to MobclickAgent, because automatic per-activity tracking is turned
 * off for the app.
 */
package com.lorvano.crystalball.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvano.crystalball.R;
import com.umeng.analytics.MobclickAgent;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * 签到说明，页面来自 assets/question.html
 */
public class QuestionActivity extends Activity implements View.OnClickListener {
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        init();
    }

    private void initView() {
        setContentView(R.layout.activity_question);
        // The title-bar views are looked up in the layout that was just set, so setContentView
        // must come first.
        initTitleBar();
        webView = (WebView) findViewById(R.id.webView);
    }

    private void initTitleBar() {
        ImageView ivLeft = (ImageView) findViewById(R.id.ivLeft);
        ivLeft.setImageResource(R.drawable.ic_title_back);
        ivLeft.setOnClickListener(this);
        ImageView ivRight = (ImageView) findViewById(R.id.ivRight);
        // No right-hand action on this page, so the icon is removed from layout.
        ivRight.setVisibility(View.GONE);
        TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTitle.setText(R.string.activity_question);
    }

    private void init() {
        webView.loadUrl("file:///android_asset/question.html");
    }

    @Override
    public void onClick(View v) {
        // Only the back arrow registers this listener, and any other id falls through.
        switch (v.getId()) {
            case R.id.ivLeft:
                finish();
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // onPageEnd comes before onPause, the reverse of the order in onResume, so the page span
        // nests inside the activity session.
        MobclickAgent.onPageEnd("question");
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("question");
        MobclickAgent.onResume(this);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
