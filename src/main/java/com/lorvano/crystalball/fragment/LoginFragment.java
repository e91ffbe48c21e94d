/*
 * Signs the user in, either with a typed account and password or with a QQ, WeChat or Sina Weibo
 * profile fetched through ShareSDK. On success it stores the server's user data in the shared
 * MyInfoBean and closes the hosting activity with result 1. Both paths meet in the six-argument
 * login. The button path validates the fields and passes user type "1". The social path runs from
 * authorize through onComplete to mHandler, which maps the platform name to a type code and sends
 * the platform user ID as the account.
 */
package com.lorvano.crystalball.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.PlatformDb;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.devspark.appmsg.AppMsg;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.lorvano.crystalball.R;
import com.lorvano.crystalball.bean.HttpParamsBean;
import com.lorvano.crystalball.bean.MyInfoBean;
import com.lorvano.crystalball.util.HttpRequest;
import com.lorvano.crystalball.util.HttpResult;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONObject;

public class LoginFragment extends Fragment implements View.OnClickListener, PlatformActionListener {

    private View rootView;
    private EditText etPhone;
    private EditText etPassword;
    private TextView tvLogin;
    private TextView tvQQ;
    private TextView tvWechat;
    private TextView tvWeibo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept in rootView and reused on later calls, so views, the SDK setup
        // and listeners are set up only once. On reuse the view is first detached from its old
        // parent, because a view that still has a parent cannot be added to the new container.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_login, null);
            initViews();
            init();
            initEvents();
        } else {
            ViewGroup p = (ViewGroup) rootView.getParent();
            if (p != null) {
                p.removeView(rootView);
            }
        }
        return rootView;
    }

    private void initViews() {
        etPhone = (EditText) rootView.findViewById(R.id.etPhone);
        etPassword = (EditText) rootView.findViewById(R.id.etPassword);
        tvLogin = (TextView) rootView.findViewById(R.id.tvLogin);
        tvQQ = (TextView) rootView.findViewById(R.id.tvQQ);
        tvWechat = (TextView) rootView.findViewById(R.id.tvWechat);
        tvWeibo = (TextView) rootView.findViewById(R.id.tvWeibo);
    }

    private void init() {
        // ShareSDK is initialised here, before any button can call ShareSDK.getPlatform in
        // onClick.
        ShareSDK.initSDK(getActivity());
    }

    private void initEvents() {
        tvWeibo.setOnClickListener(this);
        tvWechat.setOnClickListener(this);
        tvQQ.setOnClickListener(this);
        tvLogin.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Each social button fetches its platform and starts authorize. The login button reads
        // both fields exactly as typed, without trimming, and hands them to the validating login.
        switch (v.getId()) {
            case R.id.tvWeibo:
                Platform weibo = ShareSDK.getPlatform(SinaWeibo.NAME);
                authorize(weibo);
                break;
            case R.id.tvWechat:
                Platform wechat = ShareSDK.getPlatform(Wechat.NAME);
                authorize(wechat);
                break;
            case R.id.tvQQ:
                Platform qq = ShareSDK.getPlatform(QQ.NAME);
                authorize(qq);
                break;
            case R.id.tvLogin:
                String account = etPhone.getText().toString();
                String password = etPassword.getText().toString();
                login(account, password);
                break;
        }
    }

    /**
     * 用户名密码登录
     *
     * @param account  用户名
     * @param password 用户密码
     */
    private void login(String account, String password) {
        // Account is checked before password, so when both are empty only the account message
        // appears. TextUtils.isEmpty rejects only null or zero length, so a value of spaces passes
        // on to the server.
        if (TextUtils.isEmpty(account)) {
            AppMsg appMsg = AppMsg.makeText(getActivity(), getString(R.string.login_account_empty), AppMsg.STYLE_ALERT);
            appMsg.setLayoutGravity(Gravity.BOTTOM);
            appMsg.show();
        } else if (TextUtils.isEmpty(password)) {
            AppMsg appMsg = AppMsg.makeText(getActivity(), getString(R.string.login_password_empty), AppMsg.STYLE_ALERT);
            appMsg.setLayoutGravity(Gravity.BOTTOM);
            appMsg.show();
        } else {
            // 普通用户登录
            login("1", account, password, null, null, null);
        }
    }

    /**
     * 登录
     *
     * @param userType 用户类型。1：普通用户；2：微信；3:QQ；4：微博
     * @param account  用户名
     * @param password 密码
     * @param avatar   头像路径
     * @param name     用户昵称
     * @param sex      用户性别。1：男；0：女
     */
    private void login(String userType, String account, String password, String avatar, String name, String sex) {
        // A fresh MyInfoBean only carries the request fields. The signed-in state lives in
        // MyInfoBean.getInstance(), which only the success branch below writes to.
        MyInfoBean myInfoBean = new MyInfoBean();
        myInfoBean.setAccount(account);
        myInfoBean.setPasswd(password);
        myInfoBean.setAvatar(avatar);
        myInfoBean.setName(name);
        myInfoBean.setSex(sex);
        myInfoBean.setUsertype(userType);

        HttpParamsBean httpParamsBean = new HttpParamsBean();
        httpParamsBean.setUser(myInfoBean);

        HttpRequest httpRequest = new HttpRequest();
        // pack turns the bean into a key and value pair, which are sent as the form fields "key"
        // and "p".
        httpParamsBean = httpRequest.pack(getActivity(), httpParamsBean);

        RequestParams params = new RequestParams();
        params.put("key", httpParamsBean.getKey());
        params.put("p", httpParamsBean.getValue());

        HttpRequest.printUrl("http://www.app-server.example/", "service_ball/ball/", "user/loginUser.do", httpParamsBean.getKey(), httpParamsBean.getValue());

        HttpRequest.post("http://www.app-server.example/", "service_ball/ball/", "user/loginUser.do", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                HttpResult httpResult = new HttpResult();
                // The reply is passed through HttpResult.decode before it is read. Code 0 means
                // success; any other code shows the server's "desc" text to the user.
                JSONObject jsonObject = httpResult.decode(response);
                int code = jsonObject.optInt("code");

                if (code == 0) {
                    // On success the shared singleton gets the product and topic counts, the user
                    // type from this request and the parsed "user" object, and is then marked as
                    // signed in. These values feed MeFragment the next time it resumes.
                    MyInfoBean myInfoBean = MyInfoBean.getInstance();
                    JSONObject userJson = jsonObject.optJSONObject("user");
                    int productCount = jsonObject.optInt("productcount");
                    int topicCount = jsonObject.optInt("topiccount");
                    myInfoBean.setProductNum(productCount);
                    myInfoBean.setTopicNum(topicCount);
                    myInfoBean.setUsertype(userType);
                    myInfoBean.parse(userJson);
                    myInfoBean.setLogin(true);

                    // 通知登录成功（用户已离开登录页时不再通知）
                    if (getActivity() != null) {
                        // Result code 1 tells the activity that opened the login page that sign-in
                        // succeeded.
                        getActivity().setResult(1);
                        getActivity().finish();
                    }
                } else if (getActivity() != null) {
                    // 账号或密码错误等：显示服务器的说明
                    AppMsg appMsg = AppMsg.makeText(getActivity(), jsonObject.optString("desc"), AppMsg.STYLE_ALERT);
                    appMsg.setLayoutGravity(Gravity.BOTTOM);
                    appMsg.show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                // The activity check covers a reply that arrives after the fragment is detached,
                // when getActivity returns null.
                if (getActivity() != null) {
                    AppMsg appMsg = AppMsg.makeText(getActivity(), getString(R.string.login_fail), AppMsg.STYLE_ALERT);
                    appMsg.setLayoutGravity(Gravity.BOTTOM);
                    appMsg.show();
                }
            }
        });
    }

    /**
     * 授权
     *
     * @param plat
     */
    private void authorize(Platform plat) {
        // This fragment becomes the platform's listener, so the outcome of showUser comes back
        // through onComplete, onError or onCancel.
        plat.setPlatformActionListener(this);
        plat.SSOSetting(false);
        plat.showUser(null);
    }

    @Override
    public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
        // Only the platform's stored user record is forwarded, and the info map is ignored.
        // Posting to mHandler moves the work onto the handler's thread, whichever thread ShareSDK
        // used for this callback.
        PlatformDb db = platform.getDb();

        Message message = mHandler.obtainMessage();
        message.obj = db;
        mHandler.sendMessage(message);
    }

    @Override
    public void onError(Platform platform, int i, Throwable throwable) {

    }

    @Override
    public void onCancel(Platform platform, int i) {

    }

    @Override
    public void onPause() {
        super.onPause();
        // Page timing for "login" starts in onResume and ends here, so each visit is recorded as
        // one span.
        MobclickAgent.onPageEnd("login");
        MobclickAgent.onPause(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("login");
        MobclickAgent.onResume(getActivity());
    }

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Example: a WeChat sign-in gives the name Wechat.NAME, so userType becomes "2". A
            // name matching none of the three platforms keeps "1", the plain-account type.
            PlatformDb platformDb = (PlatformDb) msg.obj;
            String name = platformDb.getPlatformNname();
            // 用户类型
            String userType = "1";
            if (QQ.NAME.equals(name)) {
                userType = "3";
            } else if (SinaWeibo.NAME.equals(name)) {
                userType = "4";
            } else if (Wechat.NAME.equals(name)) {
                userType = "2";
            }

            // 性别
            String gender;
            // Only the gender value "m" maps to "1" (male); every other value, such as "f", maps
            // to "0".
            if (platformDb.getUserGender().equals("m")) {
                gender = "1";
            } else {
                gender = "0";
            }
            // 用户昵称
            String userName = platformDb.getUserName();
            // 头像
            String userIcon = platformDb.getUserIcon();
            // 取出三方开发者平台给的userID
            String userId = platformDb.getUserId();

            // The platform's user ID is sent as the account, with a null password, the profile
            // icon as avatar and the nickname as name.
            login(userType, userId, null, userIcon, userName, gender);
        }
    };
}
