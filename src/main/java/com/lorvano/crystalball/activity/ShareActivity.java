/*
 * Shows a grid of share targets built from two parallel resource arrays (names and icons) and
 * sends one piece of content (title, text, image URL and link) to the chosen platform through
 * ShareSDK. The content depends on intent extras: type 0 uses fixed app content, and any other
 * type fetches it from the server by id, filling the fields when the response arrives. ShareSDK's
 * cancel, complete and error callbacks are turned into messages and handed through UIHandler to
 * handleMessage. handleMessage shows a toast, reports a completed share to the server with a
 * numeric platform code, and then finishes the activity in every case.
 */
package com.lorvano.crystalball.activity;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.renren.Renren;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.mob.tools.utils.UIHandler;
import com.lorvano.crystalball.R;
import com.lorvano.crystalball.adapter.ShareAdapter;
import com.lorvano.crystalball.bean.HttpParamsBean;
import com.lorvano.crystalball.util.HttpRequest;
import com.lorvano.crystalball.util.HttpResult;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class ShareActivity extends Activity implements Handler.Callback, PlatformActionListener {
    private GridView gvShare;
    private ShareAdapter shareAdapter;
    private String id;
    private int type;
    
    /**
     * These four fields are the content that every shareTo method reads; initParams or the server
     * response sets them.
     */
    private String title;    
    private String url;
    private String imageUrl;
    private String text;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        init();
        initEvent();
    }
    
    private void initView() {
        setContentView(R.layout.activity_share);
        gvShare = (GridView) findViewById(R.id.gvShare);
    }
    
    private void init() {
        // A missing type extra defaults to 0, which selects the fixed content, and id can then be
        // null because that path does not use it.
        type = getIntent().getIntExtra("type", 0);
        id = getIntent().getStringExtra("id");
        initParams(id, type);
        ShareSDK.initSDK(this);
        String[] names = getResources().getStringArray(R.array.share_type_name);
        // The icon at each index must line up with the name at the same index in share_type_name;
        // an entry that is not a resource gives id 0.
        TypedArray typeArray = getResources().obtainTypedArray(R.array.share_type_icon);
        int len = typeArray.length();
        int[] icons = new int[len];
        for(int i = 0; i < len; i++){
            icons[i] = typeArray.getResourceId(i, 0);
        }
        // The TypedArray is recycled only after its ids are copied into the plain int array the
        // adapter keeps.
        typeArray.recycle();
        shareAdapter = new ShareAdapter(this, names, icons);
        gvShare.setAdapter(shareAdapter);
    }
    
    private void initParams(String id, int type) {
        // Type 0 needs no network and fills all four fields at once, so sharing can start as soon
        // as the grid shows.
        if (type == 0) {
            title = "玻璃球";
            text = "小资生活指南，带你发现世间“小而美”好物";
            imageUrl = "http://img.appstatic.example/ball/user/shareicon.png";
            url = "http://m.appsite.example/indexball.html";
        } else {
            requestOnlineData(id, type);
        }
    }
    
    private void initEvent() {
        gvShare.setOnItemClickListener(shareListener);
    }
    
    // grid position order: moments, weibo, QQ, QZone, WeChat, Renren
    private AdapterView.OnItemClickListener shareListener = new AdapterView.OnItemClickListener() {  
         @Override  
         public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
             // The positions follow the order of the resource arrays; a position past 5 matches no
             // case and does nothing.
             switch (position) {
                 case 0:
                     shareToWechatMoments();
                     break;
                 case 1:
                     shareToWeibo();
                     break;
                 case 2:
                     shareToQQ();
                     break;
                 case 3:
                     shareToQzone();
                     break;
                 case 4:
                     shareToWechat();
                     break;
                 case 5:
                     shareToRenren();
                     break;
             }
         }
    };
    
    private void requestOnlineData(String id, int type) {
        HttpParamsBean bean = new HttpParamsBean();
        bean.setId(id);
        bean.setStatus(type);
        HttpRequest request = new HttpRequest();
        // pack turns the id and type into a key and a value, which are sent as the "key" and "p"
        // form fields.
        bean = request.pack(this, bean);
        RequestParams params = new RequestParams();
        params.put("key", bean.getKey());
        params.put("p", bean.getValue());
        HttpRequest.printUrl("http://www.appservice.example/", "service_ball/ball/", "goods/getshare.do", bean.getKey(), bean.getValue());
        HttpRequest.post("http://www.appservice.example/", "service_ball/ball/", "goods/getshare.do", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                HttpResult result = new HttpResult();
                JSONObject objResult = result.decode(response);
                int code = objResult.optInt("code");
                // Only code 0 updates the fields; any other code leaves them as they were.
                if (code == 0) {
                    JSONObject shareObj = objResult.optJSONObject("share");
                    title = shareObj.optString("title");
                    url = shareObj.optString("url");
                    text = shareObj.optString("info");
                    imageUrl = shareObj.optString("image");
                }
            }
        });
    }

    private void shareToWeibo() {
        Platform.ShareParams sp = new Platform.ShareParams();        
        // Weibo gets no separate title or link here, so the URL is appended to the text followed
        // by a fixed attribution suffix.
        sp.setText(text + " " + url + " (分享自@玻璃球App)");
        sp.setImageUrl(imageUrl);
        Platform weibo = ShareSDK.getPlatform(SinaWeibo.NAME);
        weibo.setPlatformActionListener(this);
        weibo.share(sp);
    }
    
    private void shareToQQ() {
        Platform.ShareParams sp = new Platform.ShareParams();
        sp.setTitle(title);
        sp.setTitleUrl(url); // 标题的超链接
        sp.setText(text);
        sp.setImageUrl(imageUrl);
        Platform qq = ShareSDK.getPlatform(QQ.NAME);
        qq.setPlatformActionListener(this);
        qq.share(sp);
    }
    
    private void shareToWechat() {
        Platform.ShareParams sp = new Platform.ShareParams();
        sp.setTitle(title);
        sp.setText(text);
        sp.setImageUrl(imageUrl);
        sp.setUrl(url);
        // Shared as a web page, so WeChat shows a link card with the title, text and image that
        // opens the URL; the Moments method sets the same parameters and differs only in the
        // platform.
        sp.setShareType(Platform.SHARE_WEBPAGE);     
        Platform wechat = ShareSDK.getPlatform(Wechat.NAME);
        wechat.setPlatformActionListener(this);
        wechat.share(sp);
    }
    
    private void shareToWechatMoments() {
        Platform.ShareParams sp = new Platform.ShareParams();
        sp.setTitle(title);
        sp.setText(text);
        sp.setImageUrl(imageUrl);
        sp.setUrl(url);
        sp.setShareType(Platform.SHARE_WEBPAGE);
        Platform wechatMoments = ShareSDK.getPlatform(WechatMoments.NAME);
        wechatMoments.setPlatformActionListener(this);
        wechatMoments.share(sp);
    }
    
    private void shareToRenren() {
        Platform.ShareParams sp = new Platform.ShareParams();
        sp.setUrl(url);
        sp.setImageUrl(imageUrl);
        // Renren takes the text through setComment and gets no title.
        sp.setComment(text);
        Platform renren = ShareSDK.getPlatform(Renren.NAME);
        renren.setPlatformActionListener(this);
        renren.share(sp);
    }
    
    private void shareToQzone() {
        Platform.ShareParams sp = new Platform.ShareParams();
        sp.setTitle(title);
        sp.setTitleUrl(url);
        sp.setText(text);
        sp.setImageUrl(imageUrl);
        // The site name and site URL are fixed values, not taken from the loaded content.
        sp.setSite("玻璃球");
        sp.setSiteUrl("http://m.appsite.example/indexball.html");
        Platform qzone = ShareSDK.getPlatform(QZone.NAME);
        qzone.setPlatformActionListener(this);
        qzone.share(sp);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("share");
        MobclickAgent.onPause(this);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("share");
        MobclickAgent.onResume(this);
    }
    
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
    
    @Override
    public void onCancel(Platform platform, int action) {
        // Message codes: 0 means cancel, 1 complete, 2 error, and obj carries the platform for
        // handleMessage.
        Message msg = new Message();
        msg.what = 0;
        msg.obj = platform;
        UIHandler.sendMessage(msg, this);
    }

    @Override
    public void onComplete(Platform platform, int action, HashMap<String, Object> hasMap) {
        Message msg = new Message();
        msg.what = 1;
        msg.obj = platform;
        UIHandler.sendMessage(msg, this);
    }

    @Override
    public void onError(Platform platform, int action, Throwable t) {
        t.printStackTrace();
        Message msg = new Message();
        msg.what = 2;
        msg.obj = platform;
        UIHandler.sendMessage(msg, this);
    }
    
    @Override
    public boolean handleMessage(Message msg) {           
        // A cancel (code 0) matches no case, so it gets no toast but still reaches finish like the
        // other codes.
        switch (msg.what) {
            case 2:
                Toast.makeText(this, getString(R.string.share_fail), Toast.LENGTH_SHORT).show();
                break;
            case 1:
                String platform = ((Platform) msg.obj).getDb().getPlatformNname();
                Toast.makeText(ShareActivity.this, getString(R.string.share_ok), Toast.LENGTH_SHORT).show();
                // The report is sent with the id and type this activity was opened with, plus the
                // platform name from the callback.
                uploadShareData(id, type, platform);
                break;
            
        }
        finish();
        return false;
    }
    
    private void uploadShareData(String id, int type, String platform) {
        // Maps the ShareSDK platform name to the server's numeric code; for example, QZone gives
        // "3", and both WeChat Moments and any unmatched name give "0".
        String platformValue = "0";
        if (platform.equals(SinaWeibo.NAME)) {
            platformValue = "4";
        } else if (platform.equals(Wechat.NAME)) {
            platformValue = "1";
        } else if (platform.equals(QQ.NAME)) {
            platformValue = "2";
        } else if (platform.equals(QZone.NAME)) {
            platformValue = "3";
        } else if (platform.equals(Renren.NAME)) {
            platformValue = "5";
        } else if (platform.equals(WechatMoments.NAME)) {
            platformValue = "0";
        }
        HttpParamsBean bean = new HttpParamsBean();
        bean.setId(id);
        bean.setStatus(type);
        bean.setPlatform(platformValue);
        HttpRequest request = new HttpRequest();
        bean = request.pack(this, bean);
        RequestParams params = new RequestParams();
        params.put("key", bean.getKey());
        params.put("p", bean.getValue());
        HttpRequest.printUrl("http://www.appservice.example/", "service_ball/ball/", "goods/sharerpt.do", bean.getKey(), bean.getValue());
        // The request goes out asynchronously, and handleMessage finishes the activity right after
        // this call returns, so the response is handled with no screen to update.
        HttpRequest.post("http://www.appservice.example/", "service_ball/ball/", "goods/sharerpt.do", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                HttpResult result = new HttpResult();
                JSONObject obj = result.decode(response);
                obj.optInt("code");
            }
        });
    }
}
