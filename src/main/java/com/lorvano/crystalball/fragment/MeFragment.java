/*
 * Shows the profile screen: the signed-in user's avatar, name and sex, a tabbed pager of
 * collections, and buttons for settings, the sign-in calendar, the mall and avatar editing.
 * onResume refreshes the screen from the shared MyInfoBean, which LoginFragment fills after
 * sign-in and uploadAvatar updates after a successful upload. Tapping the avatar starts login when
 * signed out, or opens the TuSdk avatar editor when signed in. The edited image is shown at once
 * and uploaded, and the update flag keeps the next onResume from redrawing over it.
 */
package com.lorvano.crystalball.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bigkoo.view.indicator.IndicatorViewPager;
import com.bigkoo.view.indicator.ScrollIndicatorView;
import com.bigkoo.view.indicator.slidebar.ImageBar;
import com.bigkoo.view.indicator.slidebar.ScrollBar;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.lorvano.crystalball.R;
import com.lorvano.crystalball.activity.LoginActivity;
import com.lorvano.crystalball.activity.MallActivity;
import com.lorvano.crystalball.activity.SettingActivity;
import com.lorvano.crystalball.activity.SignActivity;
import com.lorvano.crystalball.adapter.MeAdapter;
import com.lorvano.crystalball.animation.DepthPageTransformer;
import com.lorvano.crystalball.bean.EventBean;
import com.lorvano.crystalball.bean.MyInfoBean;
import com.lorvano.crystalball.util.AnalyticsUtil;
import com.lorvano.crystalball.util.HttpRequest;
import com.lorvano.crystalball.util.HttpResult;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONObject;
import org.lasque.tusdk.core.TuSdk;
import org.lasque.tusdk.core.TuSdkResult;
import org.lasque.tusdk.impl.activity.TuFragment;
import org.lasque.tusdk.impl.components.TuAvatarComponent;
import org.lasque.tusdk.impl.components.base.TuSdkComponent;

public class MeFragment extends Fragment implements View.OnClickListener {

    private View rootView;
    private ImageView ivAvatar;
    private ImageView ivSetting;
    private ImageView ivCalendar;
    private TextView tvName;
    private TextView tvSex;
    private ImageView ivMall;
    private ScrollIndicatorView indicator;
    private ViewPager viewPager;
    private IndicatorViewPager indicatorViewPager;
    private MeAdapter meAdapter;
    /**
     * Set to false when the avatar editor opens, so the next onResume skips reloading profile
     * data; onResume always sets it back to true.
     */
    public boolean update = true;  // 是否更新界面

    /**
     * Shared with MeAdapter: onResume clears and refills this same list, so the list must exist
     * before the adapter is built in init.
     */
    private ArrayList<Integer> collectData;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated and wired only once; a reused view is detached from its old parent before it is
        // returned again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_me, null);

            initView();
            init();
            initEvent();
        } else {
            ViewGroup p = (ViewGroup) rootView.getParent();
            if (p != null) {
                p.removeView(rootView);
            }
        }

        return rootView;
    }

    /**
     * 初始化界面控件
     */
    private void initView() {
        ivAvatar = (ImageView) rootView.findViewById(R.id.ivAvatar);
        ivSetting = (ImageView) rootView.findViewById(R.id.ivSetting);
        ivCalendar = (ImageView) rootView.findViewById(R.id.ivCalendar);
        tvName = (TextView) rootView.findViewById(R.id.tvName);
        tvSex = (TextView) rootView.findViewById(R.id.tvSex);
        ivMall = (ImageView) rootView.findViewById(R.id.ivMall);

        indicator = (ScrollIndicatorView) rootView.findViewById(R.id.tabIndicator);
        viewPager = (ViewPager) rootView.findViewById(R.id.tabContent);

        Drawable drawable = getResources().getDrawable(R.drawable.ic_me_tab_indicator);
        // Unlike the home screen, the indicator bar here sits at the top of the tab strip, sized
        // to its drawable.
        ImageBar imageBar = new ImageBar(getActivity(), drawable, ScrollBar.Gravity.TOP);
        imageBar.setWidth(drawable.getIntrinsicWidth());
        imageBar.setHeight(drawable.getIntrinsicHeight());
        indicator.setScrollBar(imageBar);
    }

    /**
     * 初始化数据
     */
    private void init() {
        collectData = new ArrayList<Integer>();
        // TuSdk is initialised here, before editAvatar can ask it for the avatar component.
        TuSdk.init(getActivity(), "YOUR_TUSDK_APP_KEY");

        viewPager.setPageTransformer(true, new DepthPageTransformer());  // 动画

        indicatorViewPager = new IndicatorViewPager(indicator, viewPager);
        // The adapter receives collectData itself, so later changes to that list followed by
        // notifyDataSetChanged reach it.
        meAdapter = new MeAdapter(getActivity(), collectData, getActivity().getSupportFragmentManager());
        indicatorViewPager.setAdapter(meAdapter);
    }

    /**
     * 初始化界面事件
     */
    private void initEvent() {
        ivAvatar.setOnClickListener(this);
        ivSetting.setOnClickListener(this);
        ivCalendar.setOnClickListener(this);
        ivMall.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        EventBean eventBean = new EventBean();
        switch (v.getId()) {
            case R.id.ivAvatar:
                MyInfoBean myInfoBean = MyInfoBean.getInstance();
                // When signed in, the editor opens and update is cleared, so returning from the
                // editor keeps the new local image. When signed out, LoginActivity starts with
                // request code 1, and on success LoginFragment finishes it with result 1.
                if (myInfoBean.isLogin()) {
                    // 编辑头像
                    editAvatar();
                    update = false;
                } else {
                    // 启动登录
                    intent.setClass(getActivity(), LoginActivity.class);
                    startActivityForResult(intent, 1);
                }
                break;
            case R.id.ivSetting:
                // 启动设置
                intent.setClass(getActivity(), SettingActivity.class);
                startActivity(intent);
                break;
            case R.id.ivCalendar:
                // 启动签到管理
                intent.setClass(getActivity(), SignActivity.class);
                startActivity(intent);

                // Click events here report location "3", with type "1" for the calendar and "2"
                // for the mall. The settings button logs no event.
                eventBean.setType("1");
                eventBean.setLocation("3");
                AnalyticsUtil.ClickEvent(v.getContext(), eventBean);
                break;
            case R.id.ivMall:
                // 启动商城
                intent.setClass(getActivity(), MallActivity.class);
                startActivity(intent);

                eventBean.setType("2");
                eventBean.setLocation("3");
                AnalyticsUtil.ClickEvent(v.getContext(), eventBean);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the base handling runs. Profile data from a new sign-in is picked up in onResume,
        // which runs when this screen comes back to the front.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 编辑头像
     */
    private void editAvatar() {
        final TuAvatarComponent avatarComponent = TuSdk.avatarCommponent(getActivity(), new TuSdkComponent.TuSdkComponentDelegate() {
            @Override
            public void onComponentFinished(TuSdkResult result, Error error, TuFragment lastFragment) {
                // The editor's saved file is decoded and shown straight away, then the same file
                // is uploaded. The stored avatar URL changes only once the server answers.
                String savePath = result.imageSqlInfo.path;
                Bitmap bitmap = BitmapFactory.decodeFile(savePath);
                ivAvatar.setImageBitmap(bitmap);
                uploadAvatar(savePath);
            }
        });
        // Edited images are saved into an album named after the app, and the component closes
        // itself when editing completes.
        avatarComponent.componentOption().editTurnAndCutOption().setSaveToAlbumName(getString(R.string.app_name));
        avatarComponent.setAutoDismissWhenCompleted(true).showComponent();
    }

    /**
     * 上传头像
     *
     * @param path
     */
    private void uploadAvatar(String path) {
        final MyInfoBean myInfoBean = MyInfoBean.getInstance();
        File file = new File(path);
        // The request is a multipart form, with the image file under "image" and the signed-in
        // account under "account". Unlike login, these fields are not passed through
        // HttpRequest.pack.
        RequestParams params = new RequestParams();
        try {
            params.put("image", file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        params.put("account", myInfoBean.getAccount());

        HttpRequest.post("http://www.app-server.example/", "service_ball/ball/", "user/updateAccountIcon.do", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                HttpResult httpResult = new HttpResult();
                // On code 0 the server's "imgurl" replaces the avatar in the shared MyInfoBean, so
                // later refreshes in onResume load the uploaded copy rather than the local file.
                JSONObject result = httpResult.decode(response);
                int code = result.optInt("code");
                if (code == 0) {
                    String avatar = result.optString("imgurl");
                    MyInfoBean myInfoBean = MyInfoBean.getInstance();
                    myInfoBean.setAvatar(avatar);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        MyInfoBean myInfoBean = MyInfoBean.getInstance();
        if (myInfoBean.isLogin()) {
            // With update true, ImageLoader loads the avatar URL and the name, sex and collection
            // counts are redrawn. With update false, as right after editAvatar, the screen is left
            // as it is.
            if (update) {
                ImageLoader imageLoader = ImageLoader.getInstance();
                imageLoader.displayImage(myInfoBean.getAvatar(), ivAvatar);
                tvName.setText(myInfoBean.getName());
                String sex = myInfoBean.getSex();
                tvSex.setVisibility(View.VISIBLE);
                // Only sex "0" shows the female text and icon; any other value, null included,
                // shows male. The icon's bounds are set by hand because setCompoundDrawables draws
                // nothing for a drawable without bounds.
                if ("0".equals(sex)) {
                    tvSex.setText(R.string.me_sex_female);
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_sex_female);
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                    tvSex.setCompoundDrawables(null, null, drawable, null);
                } else {
                    tvSex.setText(R.string.me_sex_male);
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_sex_male);
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                    tvSex.setCompoundDrawables(null, null, drawable, null);
                }
                // The list is rebuilt in a fixed order, product count first and topic count
                // second, before the adapter is told to redraw.
                collectData.clear();
                collectData.add(myInfoBean.getProductNum());
                collectData.add(myInfoBean.getTopicNum());
                meAdapter.notifyDataSetChanged();
            }
        } else {
            // When signed out, the default avatar and a no-user label are shown and the sex label
            // is hidden.
            ivAvatar.setImageResource(R.drawable.ic_avatar_default);
            tvName.setText(R.string.login_nouser);
            tvSex.setVisibility(View.GONE);
        }
        // Reset on every resume, so only the single resume right after opening the editor is
        // skipped.
        update = true;
        // Page timing for "me" starts here and ends in onPause.
        MobclickAgent.onPageStart("me");
        MobclickAgent.onResume(getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("me");
        MobclickAgent.onPause(getActivity());
    }
}
