/*
 * Splash screen that first restores the saved account into the shared MyInfoBean. One second later
 * it opens MainActivity if the "init" preference is true, or GuideActivity otherwise, and then
 * closes itself. The account comes from the last stored AccountDb row, and the bean is left
 * untouched when the table is empty. Resume and pause report the "boot" page to the push and
 * analytics services, and the base context is wrapped for Calligraphy fonts.
 */
package com.lorvano.crystalball.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import cn.jpush.android.api.JPushInterface;

import com.lorvano.crystalball.R;
import com.lorvano.crystalball.bean.MyInfoBean;
import com.lorvano.crystalball.db.AccountDb;
import com.umeng.analytics.MobclickAgent;

import org.litepal.crud.DataSupport;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * @Description: 启动界面
 */
public class BootActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_boot);
        initViews();
        init();
        initEvents();
    }

    /**
     * 初始化界面控件
     */
    protected void initViews() {
    }

    /**
     * 初始化数据
     */
    protected void init() {
        initMyInfo();
        /**
         * 判断用户是否是初次安装或者初次使用
         */
        SharedPreferences preferences = getSharedPreferences("default", MODE_PRIVATE);
        // A missing key reads as false, so a fresh install is sent to the guide.
        final boolean init = preferences.getBoolean("init", false);

        // The Handler is created on the UI thread in onCreate, so the Runnable runs on that thread
        // about 1000 ms later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Back has already closed the splash: open nothing.
                if (isFinishing()) {
                    return;
                }
                Intent intent = new Intent();
                if (init) {
                    intent.setClass(BootActivity.this, MainActivity.class);
                } else {
                    intent.setClass(BootActivity.this, GuideActivity.class);
                }
                startActivity(intent);
                // Finishing the splash keeps Back on the next screen from returning to it.
                finish();
            }
        }, 1000);
    }

    /**
     * 初始化事件
     */
    protected void initEvents() {
    }

    private void initMyInfo() {
        AccountDb account = DataSupport.findLast(AccountDb.class);

        // account is read only after this count check, so an empty table never reaches the getters
        // below.
        if(DataSupport.count(AccountDb.class)!=0){
            boolean islogin = account.isLogin();
            String name = account.getName();
            String uid = account.getUid();
            String accounts = account.getAccount();
            String avatar = account.getAvatar();
            String sex = account.getSex();

            int score = account.getScore();
            int productCount = account.getProductNum();
            int topicNum = account.getTopicNum();

            MyInfoBean myInfoBean = MyInfoBean.getInstance();
            // Only a logged-in row copies its profile into the bean. Otherwise only the login flag
            // is cleared, and any profile fields already in the bean stay as they were.
            if(islogin){
                myInfoBean.setLogin(islogin);
                myInfoBean.setUid(uid);
                myInfoBean.setName(name);
                myInfoBean.setAccount(accounts);
                myInfoBean.setAvatar(avatar);
                myInfoBean.setSex(sex);
                myInfoBean.setScore(score);
                myInfoBean.setProductNum(productCount);
                myInfoBean.setTopicNum(topicNum);
            }else{
                myInfoBean.setLogin(false);
            }
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        JPushInterface.onPause(this);
        MobclickAgent.onPageEnd("boot");
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        JPushInterface.onResume(this);
        MobclickAgent.onPageStart("boot");
        MobclickAgent.onResume(this);
    }
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
