/*
 * Settings screen that shows the combined size of two cache folders in megabytes, lets the user
 * clear them, and switches push notifications on or off. The push switch keeps the JPush service
 * and the pushEnable flag of the last saved SystemDb row in step. Taps on the rows go to rating,
 * about, feedback (through login when signed out), sharing, update check and logout. onCreate must
 * run initView before init and initEvent, since both use the views it looks up. onResume works out
 * the logout row's visibility each time, and Umeng page tracking is paired across onResume and
 * onPause.
 */
package com.lorvano.crystalball.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.bigkoo.alertdialog.CustomDialog;
import com.lorvano.crystalball.R;
import com.lorvano.crystalball.bean.MyInfoBean;
import com.lorvano.crystalball.common.Config;
import com.lorvano.crystalball.db.SystemDb;
import com.lorvano.crystalball.ui.SlipButton;
import com.lorvano.crystalball.util.DataCleanUtil;
import com.lorvano.crystalball.util.FileSizeUtil;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;

import java.io.File;
import java.text.DecimalFormat;

import org.litepal.crud.DataSupport;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class SettingActivity extends Activity implements View.OnClickListener {
    private View remarkView;
    private View aboutView;
    private View feedbackView;
    private View cleanView;
    private View recommendView;
    private View logoutView;
    private View updateView;

    private TextView tvCacheSize;

    /**
     * Set once in init from Config and reused by doClean, so the folder that is measured is the
     * same one that is cleared.
     */
    private File downloadsDir;
    private File imagesDir;
    private SlipButton btnNotifySwitch;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The order matters: init writes to tvCacheSize and the switch found by initView, and
        // updateNotifyButton sets the switch before initEvent registers notifyChangeListener, so
        // that first setCheck cannot reach the listener.
        initView();
        init();
        initEvent();
    }

    private void initView() {
        setContentView(R.layout.activity_setting);
        initTitleBar();
        remarkView = findViewById(R.id.remarkView);
        aboutView = findViewById(R.id.aboutView);
        feedbackView = findViewById(R.id.feedbackView);
        cleanView = findViewById(R.id.cleanView);
        recommendView = findViewById(R.id.recommendView);
        logoutView = findViewById(R.id.logoutView);
        tvCacheSize = (TextView) findViewById(R.id.tvCacheSize);
        updateView = findViewById(R.id.updateView);
        btnNotifySwitch = (SlipButton) findViewById(R.id.btnNotifySwitch);
    }

    /**
     * The left back arrow is routed through this activity's onClick to the ivLeft case, which
     * finishes the screen; the right icon is hidden because this screen has no action for it.
     */
    private void initTitleBar() {
        ImageView ivLeft = (ImageView) findViewById(R.id.ivLeft);
        ivLeft.setImageResource(R.drawable.ic_title_back);
        ivLeft.setOnClickListener(this);

        TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTitle.setText(R.string.activity_title_setting);

        ImageView ivRight = (ImageView) findViewById(R.id.ivRight);
        ivRight.setVisibility(View.GONE);
    }

    private void init() {
        // The image folder is the app-name subfolder of the public DCIM directory; doClean
        // rebuilds the same path when it clears it.
        String cachedPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsoluteFile() + File.separator + getString(R.string.app_name);
        downloadsDir = Config.getCacheDirectory(this);
        imagesDir = new File(cachedPath);
        // size type 3: megabytes
        double value = FileSizeUtil.getFileOrFilesSize(downloadsDir, 3);
        value += FileSizeUtil.getFileOrFilesSize(imagesDir, 3);
        // The two folder sizes are added before formatting, so the label shows one total with two
        // decimals; for example, 1.2 MB plus 2.256 MB gives 3.456, which shows as "3.46M".
        DecimalFormat fnum = new  DecimalFormat("#.00");
        tvCacheSize.setText(fnum.format(value) + "M");
        tvCacheSize.setVisibility(View.VISIBLE);

        updateNotifyButton();
    }
    
    /**
     * The stored flag decides the state: the switch is set from it, and the push service is
     * resumed or stopped only when its current state differs, so opening the screen never changes
     * the saved preference.
     */
    private void updateNotifyButton() {
        SystemDb db = DataSupport.findLast(SystemDb.class);        
        boolean isStop = JPushInterface.isPushStopped(this);
        boolean isAllow = db.isPushEnable();
        if (isAllow) {
            btnNotifySwitch.setCheck(true);
            if (isStop) {
                JPushInterface.resumePush(this);    
            }
        } else {
            btnNotifySwitch.setCheck(false);
            if (!isStop) {
                JPushInterface.stopPush(this);
            }
        }
    }

    private void initEvent() {
        remarkView.setOnClickListener(this);
        aboutView.setOnClickListener(this);
        feedbackView.setOnClickListener(this);
        cleanView.setOnClickListener(this);
        recommendView.setOnClickListener(this);
        logoutView.setOnClickListener(this);
        updateView.setOnClickListener(this);
        btnNotifySwitch.SetOnChangedListener(notifyChangeListener);
    }


    @Override
    public void onClick(View v) {
        // One Intent is built up front and only the navigation cases fill it in; remark, clean,
        // update and logout leave it unused.
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.remarkView:
                doRemark();
                break;
            case R.id.aboutView:
                intent.setClass(this, AboutActivity.class);                
                startActivity(intent);
                break;
            case R.id.feedbackView:
                MyInfoBean myInfo = MyInfoBean.getInstance();
                if (myInfo.isLogin()) {
                    intent.setClass(this, FeedbackActivity.class);
                    startActivity(intent);
                } else {
                    intent.setClass(this, LoginActivity.class);
                    // Request code 1 is the login round trip; onActivityResult opens feedback when
                    // login returns result code 1, so a signed-out user lands on feedback after
                    // signing in.
                    startActivityForResult(intent, 1);                                                       
                }
                break;
            case R.id.cleanView:
                // The cancel button gets a null listener and only closes the dialog; clearing
                // happens only through cleanClickListener on confirm.
                CustomDialog cleanDialog = new CustomDialog.Builder(this)
                .setTitle(R.string.setting_clean_confirm)
                .setNegativeButton(R.string.button_cancel, null)
                .setPositiveButton(R.string.button_ok, cleanClickListener)
                .create();
                cleanDialog.show();
                break;
            case R.id.recommendView:
                // Type 0 tells ShareActivity to use its built-in app content and skip the server
                // request, so the "0" id is not looked up.
                intent.putExtra("id", "0");
                intent.putExtra("type", 0);
                intent.setClass(this, ShareActivity.class);
                startActivity(intent);
                break;
            case R.id.updateView:
                checkUpdate();
                break;
            case R.id.logoutView:
                CustomDialog dialog = new CustomDialog.Builder(this)
                    .setMessage(R.string.login_logout_confirm)
                    .setNegativeButton(R.string.button_cancel, null)
                    .setPositiveButton(R.string.button_ok, logoutClickListener)
                    .create();
                dialog.show();
                break;
            case R.id.ivLeft:
                finish();
                break;
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the result code is checked, and the only startActivityForResult here is the login
        // request.
        if (resultCode == 1) {
            Intent intent = new Intent();
            intent.setClass(this, FeedbackActivity.class);
            startActivity(intent);            
        }
    }
    
    /**
     * Each toggle changes the push service and writes the new flag to the latest SystemDb row, so
     * updateNotifyButton shows the same state the next time the screen opens.
     */
    private SlipButton.OnChangedListener notifyChangeListener = new SlipButton.OnChangedListener() {
        @Override
        public void OnChanged(boolean CheckState) {
            boolean isStop = JPushInterface.isPushStopped(SettingActivity.this);           
            SystemDb db = DataSupport.findLast(SystemDb.class);
            long id = db.getId();
            if (CheckState) {
                if (isStop) {
                    JPushInterface.resumePush(SettingActivity.this);    
                }
                db.setPushEnable(true);        
                db.update(id);
                db.save();
            } else {
                if (!isStop) {
                    JPushInterface.stopPush(SettingActivity.this);
                }
                db.setPushEnable(false);
                db.update(id);
                db.save();
            }
        }
    };
    
    private DialogInterface.OnClickListener logoutClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            logout();
            dialog.dismiss();
        }
    };
    
    private DialogInterface.OnClickListener cleanClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            doClean();
            dialog.dismiss();            
        }
    };
    
    /**
     * Each folder is cleaned only if it exists, and the label is reset to zero directly rather
     * than measured again.
     */
    private void doClean() {
        String cachedPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsoluteFile() + File.separator + getString(R.string.app_name);        
        File imagesDir = new File(cachedPath);
        if (imagesDir.exists()) {
            DataCleanUtil.cleanCustomCache(imagesDir.getAbsolutePath());
        }
        if (downloadsDir.exists()) {
            DataCleanUtil.cleanCustomCache(downloadsDir.getAbsolutePath());
        }
        tvCacheSize.setText("0.00M");
    }
    
    private void doRemark() {
        // The market: scheme with this package name opens the app's store page in whatever store
        // app handles that scheme.
        Uri uri = Uri.parse("market://details?id=" + getPackageName());
        Intent it = new Intent(Intent.ACTION_VIEW, uri);
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(it);
        } catch (ActivityNotFoundException e) {
            // No app store on the device: the settings screen stays.
            e.printStackTrace();
        }
    }

    
    /**
     * The user type decides which ShareSDK platform has its stored authorization removed; any
     * other type, null included, skips straight to the app logout, since the string comparisons
     * are null-safe.
     */
    private void logout() {
        MyInfoBean myInfo = MyInfoBean.getInstance();
        String type = myInfo.getUsertype();
        ShareSDK.initSDK(this);
        Platform plat = null;
        // user type: 4 = Weibo, 3 = QQ, 2 = WeChat
        if ("4".equals(type)) {
            plat = ShareSDK.getPlatform(SinaWeibo.NAME);
            plat.removeAccount(true);
        } else if ("3".equals(type)) {
            plat = ShareSDK.getPlatform(QQ.NAME);
            plat.removeAccount(true);
        } else if ("2".equals(type)) {
            plat = ShareSDK.getPlatform(Wechat.NAME);
            plat.removeAccount(true);
        }
        myInfo.logout();
        // Hides the row at once; onResume works out its visibility again the next time the screen
        // is shown.
        logoutView.setVisibility(View.GONE);        
    }

    private void checkUpdate() {
        UmengUpdateAgent.setUpdateCheckConfig(false);
        // Lets a check the user starts run on any network, not only Wi-Fi.
        UmengUpdateAgent.setUpdateOnlyWifi(false);
        UmengUpdateAgent.update(this);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        MyInfoBean myInfo = MyInfoBean.getInstance();
        // Worked out on every resume, so the row appears after the user signs in from the feedback
        // path and returns here.
        if (myInfo.isLogin()) {
            logoutView.setVisibility(View.VISIBLE);
        } else {
            logoutView.setVisibility(View.GONE);
        }
        // The "setting" page name must match the onPageEnd call in onPause so the page time is
        // paired.
        MobclickAgent.onPageStart("setting");
        MobclickAgent.onResume(this);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("setting");
        MobclickAgent.onPause(this);
    }
    
    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so Calligraphy's font handling applies to this activity's views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
