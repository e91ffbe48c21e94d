/*
 * Shows an about screen with a title bar and the app's version name prefixed with "V". onCreate
 * sets the layout before init runs, since init writes into the tvVersion view found in that
 * layout. The left title icon closes the screen. Resume and pause report the "about" page to the
 * analytics agent, and the base context is wrapped for Calligraphy fonts.
 */
package com.lorvano.crystalball.activity;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvano.crystalball.R;
import com.umeng.analytics.MobclickAgent;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class AboutActivity extends Activity implements View.OnClickListener {

    private TextView tvVersion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        init();
        initEvent();
    }

    private void initView(){
        setContentView(R.layout.activity_about);
        initTitleBar();
        tvVersion = (TextView)findViewById(R.id.tvVersion);
    }

    private void initTitleBar(){
        ImageView ivLeft = (ImageView)findViewById(R.id.ivLeft);
        ivLeft.setImageResource(R.drawable.ic_title_back);
        ivLeft.setOnClickListener(this);
        ImageView ivRight = (ImageView)findViewById(R.id.ivRight);
        // The right title icon has no role on this screen, so it is removed from the layout.
        ivRight.setVisibility(View.GONE);
        TextView tvTitle = (TextView)findViewById(R.id.tvTitle);
        tvTitle.setText(R.string.activity_title_about);
    }

    private void init(){
        // If the package lookup fails, the name stays empty and the label reads just "V".
        tvVersion.setText("V"+getAppVersionName());
    }

    private void initEvent(){

    }

    /**
     * 获取版本名号
     */
    public String getAppVersionName() {
        String appVersionName = "";
        PackageManager packageManager = getPackageManager(); // getPackageManager()是包管理器管理Apk包及其组件
        try {
            // Flag 0 asks for no extra package details, since only versionName is read.
            PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
            appVersionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appVersionName;
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.ivLeft:
                finish();
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The page is ended before the session pauses, the reverse of the order used in onResume.
        MobclickAgent.onPageEnd("about");
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("about");
        MobclickAgent.onResume(this);
    }
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
