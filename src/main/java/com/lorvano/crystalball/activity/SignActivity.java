/*
 * Shows a daily check-in screen: a top banner, a point total, a count of days in a row and a
 * horizontal strip with one cell per day showing a happy or sad mark. onCreate binds the views,
 * starts an asynchronous load from the sign-list endpoint and shows placeholder numbers until
 * initData fills in the real ones. Tapping happy or sad goes through sign(), which sends a user
 * who is not logged in to LoginActivity. Otherwise submitSign updates the screen at once and posts
 * to the sign-day endpoint. The field type holds the current sign state; submitSign sets it before
 * the reply arrives and unsign resets it if the request fails.
 */
package com.lorvano.crystalball.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.lorvano.crystalball.R;
import com.lorvano.crystalball.bean.Ad;
import com.lorvano.crystalball.bean.EventBean;
import com.lorvano.crystalball.bean.HttpParamsBean;
import com.lorvano.crystalball.bean.MyInfoBean;
import com.lorvano.crystalball.bean.SignBean;
import com.lorvano.crystalball.util.AnalyticsUtil;
import com.lorvano.crystalball.util.HttpRequest;
import com.lorvano.crystalball.util.HttpResult;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * 签到界面
 *
 */
public class SignActivity extends Activity implements View.OnClickListener{
	private LinearLayout calendarView;
	private ImageView ivTop ;
	private ImageView ivHappy, ivSad, ivMall;
	private HorizontalScrollView horizontalScrollView;
	private TextView tvScore;
	private TextView tvRepeatDay;
	private TextView tvDayText;
	private TextView tvHappy, tvSad;
	private int type; //判断是否签到过 1为快乐 2为伤心 
	/**
	 * Holds one entry per element of the server's signlist; it is rebuilt on each load.
	 */
	private ArrayList<SignBean> signData ;
	/**
	 * Today's 1-based position in signlist, so the child view at index today - 1 is today's cell.
	 */
	private int today;
	/**
	 * The mood from the last tap (1 happy, 2 sad), kept here so sign() can pass it to submitSign.
	 */
	private int userSignType;
	/**
	 * Days in a row from the last successful load; update() shows this value plus one.
	 */
	private int signDays = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Views must be bound before init() writes to them and before initEvent() attaches
		// listeners.
		initView();
		init();
		initEvent();
	}
	
	private void initView() {
		setContentView(R.layout.activity_sign);

		initTitleBar();

		ivTop = (ImageView) findViewById(R.id.ivTop);
		calendarView = (LinearLayout) findViewById(R.id.calendarView);
		ivHappy = (ImageView) findViewById(R.id.ivHappy);
		ivSad = (ImageView) findViewById(R.id.ivSad);
		tvScore = (TextView) findViewById(R.id.tvScore);
		ivMall = (ImageView) findViewById(R.id.ivMall);
		tvRepeatDay = (TextView) findViewById(R.id.tvRepeatDay);
		tvDayText = (TextView) findViewById(R.id.tvDayText);
		horizontalScrollView = (HorizontalScrollView)findViewById(R.id.horizontalScrollView);
		tvHappy = (TextView) findViewById(R.id.tvHappy);
		tvSad = (TextView) findViewById(R.id.tvSad);
	}


	private void initTitleBar() {
		ImageView imageView = (ImageView) findViewById(R.id.ivLeft);
		imageView.setImageResource(R.drawable.ic_title_back);
		imageView.setOnClickListener(this);

		imageView = (ImageView) findViewById(R.id.ivRight);
		imageView.setImageResource(R.drawable.ic_title_question);
		imageView.setOnClickListener(this);

		((TextView)findViewById(R.id.tvTitle)).setText(R.string.activity_title_sign);
	}

	/**
	 * The request is asynchronous, so the lines after it run first and show zero points and zero
	 * days; initData overwrites them when the reply arrives.
	 */
	private void init() {
		 //网络请求
		requestOnLineData();
		
		String day = String.valueOf(signDays);
		String score = String.format(getString(R.string.sign_score), 0); //设置科学家
		tvScore.setText(score); 
		String days = String.format(getString(R.string.sign_day_num), day); //设置重复天数
		tvRepeatDay.setText(days);
		// The span has to be applied after setText, because setting text again drops the spans.
		// The digits sit at the start of the formatted text, so 0 to day.length() covers them, for
		// example 0 to 2 for "12".
		setTextViewSpan(tvRepeatDay, 150, 0, day.length(), Color.rgb(0xff, 0x5d, 0x9e)); // 设置字体
		// These ranges assume the tvDayText text is at least 8 characters long; setSpan throws
		// IndexOutOfBoundsException otherwise. The second call builds on text that already has the
		// first span.
		setTextViewSpan(tvDayText, 50, 0, 1, Color.BLACK);
		setTextViewSpan(tvDayText, 50, 6, 8, Color.BLACK);
		
	}
	
	/**
	 * Reads the decoded reply. It stores the banner target as a tag on ivTop, sets the points and
	 * the day count, builds the calendar and marks the button for today's mood if the user has
	 * already signed.
	 */
	private void initData(JSONObject jsonObject){
		String image = jsonObject.optString("image");
		String website = jsonObject.optString("website");
		String topicid = jsonObject.optString("topicid");
		String subjectid = jsonObject.optString("subjectid");
		String title = jsonObject.optString("title");
		int action = jsonObject.optInt("action");
		
		Ad ad = new Ad();
		ad.setAction(action);
		ad.setWebsite(website);
		ad.setTopicId(topicid);
		ad.setSubjectId(subjectid);
		ad.setTitle(title);
		
		// adClickEvent reads this tag back; until a load succeeds the tag is null and taps on the
		// banner do nothing.
		ivTop.setTag(ad);
		
		ImageLoader imageLoader = ImageLoader.getInstance();
		imageLoader.displayImage(image , ivTop);

		//科学家数
		int points = jsonObject.optInt("points");
		String score = String.format(getString(R.string.sign_score), points); //设置科学家
		tvScore.setText(score);
		String days = jsonObject.optString("days");
		// optString returns an empty string when "days" is missing, and Integer.valueOf then
		// throws NumberFormatException.
		signDays = Integer.valueOf(days);
		String day = String.format(getString(R.string.sign_day_num), days); //设置重复天数
		tvRepeatDay.setText(day);
		setTextViewSpan(tvRepeatDay, 150, 0, days.length(), Color.rgb(0xff, 0x5d, 0x9e)); // 设置字体
		
		initCalendarView(jsonObject);
		
		// feel is 1 or 2 when today is already signed; any other value leaves both buttons in
		// their unsigned look.
		type = jsonObject.optInt("feel");
		if(type == 1){
			ivHappy.setImageResource(R.drawable.ic_sign_happy_pressed);
			tvHappy.setText(R.string.sign_success);
		}else if(type == 2){
			ivSad.setImageResource(R.drawable.ic_sign_sad_pressed);
			tvSad.setText(R.string.sign_success);
		}
	}
	
	/*************************************
	 * 日历
	 *************************************/
	private void initCalendarView(JSONObject jsonObject){
		//设置日历
		String month = jsonObject.optString("month");
		// optJSONArray returns null when "signlist" is missing, and the loop below would then
		// throw NullPointerException.
		JSONArray jArray = jsonObject.optJSONArray("signlist");
		today = jsonObject.optInt("today");
		
		signData = new ArrayList<SignBean>();
		for(int i = 0; i < jArray.length(); i++){
			JSONObject jObject = jArray.optJSONObject(i);
			SignBean info = new SignBean();
			String day = jObject.optString("day");
			info.setDay(day);
			int feel = jObject.optInt("status");
			info.setFeel(feel);
			info.setMonth(month);
			signData.add(info);
		}
		//滚动到今天
		final int itemWidth = 107;
		// Left scroll offset that puts today about five cells from the left edge. For example,
		// today = 12 gives (12 - 5) * 107 = 749 px. For today below 5 the value is negative, and
		// HorizontalScrollView.scrollTo clamps it to 0.
		final int center = (today - 5) * itemWidth;
		LayoutInflater inflater = LayoutInflater.from(this);
		// Clearing first keeps a reload, for example after login, from adding a second set of
		// cells.
		calendarView.removeAllViews();
		for(int j = 0; j < signData.size(); j++){
			//获取一个日历view
			View view = inflater.inflate(R.layout.view_sign_calendar,null);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(itemWidth,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(1, 0, 1, 0);
			view.setLayoutParams(params);
			ImageView ivFeel = (ImageView) view.findViewById(R.id.ivFeel);
			TextView tvDay = (TextView) view.findViewById(R.id.tvDay);
			// Only today's cell gets the highlight colour; cells with status other than 1 or 2 get
			// no face image.
			if(j == today - 1){
				view.setBackgroundColor(getResources().getColor(R.color.sign_hightlight));
			}
			TextView tvMonth = (TextView) view.findViewById(R.id.tvMonth);
			int status = signData.get(j).getFeel();
			switch (status) {
			case 1:
				ivFeel.setImageResource(R.drawable.ic_sign_happy_normal);
				break;
			case 2:
				ivFeel.setImageResource(R.drawable.ic_sign_sad_normal);
				break;
			}
			//设置文字
			tvDay.setText(signData.get(j).getDay());
			tvMonth.setText(signData.get(j).getMonth());
			//添加到日历view里面
			calendarView.addView(view);
		}
		// The scroll is posted rather than done right away so the newly added cells can be laid
		// out first; scrollTo clamps against the current content width.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				horizontalScrollView.scrollTo(center, 0);
			}
		}, 1);
	}
	
	private void initEvent() {
		ivSad.setOnClickListener(this);
		ivHappy.setOnClickListener(this);
		ivMall.setOnClickListener(this);
		ivTop.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		//意图
		final Intent intent = new Intent();
		//数据采集事件
		final EventBean evBean = new EventBean();
		// ivTop and the title-bar icons share this one listener; the Intent and EventBean are
		// created fresh on each tap.
		switch (v.getId()) {
		case R.id.ivTop:
			adClickEvent(v);
			break;	
		case R.id.ivMall:
			//跳转带到商城
			intent.setClass(this, MallActivity.class);
			startActivity(intent);
			//数据采集
			evBean.setType("2");
			evBean.setLocation("4");
			AnalyticsUtil.ClickEvent(this, evBean);
			break;
		case R.id.ivHappy: //快乐签到
			//提交数据
			userSignType = 1;
			sign();
			break;
		case R.id.ivSad: //伤心签到
			//提交数据
			userSignType = 2;
			sign();
			break;
		case R.id.ivLeft:
			finish();
			break;
		case R.id.ivRight:
			intent.setClass(this, QuestionActivity.class);
			startActivity(intent);
			
			//数据采集
			evBean.setType("5");
			evBean.setLocation("4");
			AnalyticsUtil.ClickEvent(v.getContext(), evBean);

			break;
		default:
			break;
		}
	}
	
	/*********************************************
	 * 顶部广告位点击事件
	 * @param v
	 *********************************************/
	private void adClickEvent(View v){
		// The action code chooses the target: 3 opens the website in a browser, 1 opens a topic
		// list by subject id with type 0, and 2 opens a topic detail by topic id. Any other code
		// does nothing.
		Intent intent = new Intent();
		Ad adTag = (Ad)v.getTag();
		if(adTag != null){
			int action = adTag.getAction();
			if(action == 3){ //浏览器网页
				String website = adTag.getWebsite();
				intent.setAction(Intent.ACTION_VIEW);
				Uri uri = Uri.parse(website);
				intent.setData(uri);
				startActivity(intent);
			}else if(action == 1){ //话题列表
				String id = adTag.getSubjectid();
				String title = adTag.getTitle();
				intent.setClass(this, TopicListActivity.class);
				intent.putExtra("title",title);
				intent.putExtra("type", 0);
				intent.putExtra("id", id);
				startActivity(intent);
			}else if(action == 2) { //话题详情
				String id = adTag.getTopicId();
				intent.setClass(this, DetailActivity.class);
				intent.putExtra("id", id);
				startActivity(intent);
			}
		}
	}

	
	/*****************
	 * 字体设置
	 * @param textView
	 * @param size
	 * @param start
	 * @param end
	 * @param color
	 *****************/
	private void setTextViewSpan(TextView textView, int size, int start, int end, int color) {
		// The span is applied to a copy of the text already shown, so it must be called after
		// setText. Size is in pixels because the single-argument AbsoluteSizeSpan is used.
		Spannable span = new SpannableString(textView.getText());
		span.setSpan(new AbsoluteSizeSpan(size), start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		span.setSpan(new ForegroundColorSpan(color), start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);	//设置字体颜色
		textView.setText(span);
	}
	
	
	/***************************
	 * 签到 判断是否登陆
	 ***************************/
	private void sign() {
		MyInfoBean myInfo = MyInfoBean.getInstance();
		if(!myInfo.isLogin()) {
			Intent intent = new Intent();
			intent.setClass(this, LoginActivity.class);
			startActivityForResult(intent, 1);
		} else {
			submitSign(userSignType);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// The reload runs for any result code, including a cancelled login, so the sign state
		// comes from the server again.
		if(requestCode == 1)
			//重新加载数据
			requestOnLineData();
	}
	
	/*****************************
	 * 获取网络请求数据
	 *****************************/
	private void requestOnLineData() {
		HttpParamsBean par = new HttpParamsBean();
		
		HttpRequest httpRequest = new HttpRequest();
		// pack fills in the key and p values that are sent as the only form fields.
		par = httpRequest.pack(this, par);
		
		RequestParams params = new RequestParams();
		params.put("key", par.getKey());
		params.put("p", par.getValue());
		
		String zone_url = "http://www.service.example/";
		HttpRequest.printUrl(zone_url, "service_ball/ball/", "sign/getsignlist.do", par.getKey(), par.getValue());
		HttpRequest.post(zone_url,  "service_ball/ball/", "sign/getsignlist.do", params, new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject jsonObject) {
				super.onSuccess(statusCode, headers, jsonObject);
				HttpResult result = new HttpResult();
				JSONObject json = result.decode(jsonObject);
				int code = json.optInt("code");
				if(code == 0){
					initData(json);
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}
		});
	}
	
	
	/*****************************
	 * 提交数据
	 *****************************/
	private void submitSign(int status) {
		//判断type
		if(type == 1) {
			ivHappy.setImageResource(R.drawable.ic_sign_happy_pressed);
			ivSad.setImageResource(R.drawable.ic_sign_sad_normal);
			Toast.makeText(this, "今天已经签到了", Toast.LENGTH_SHORT).show();
		} else if(type == 2) {
			ivHappy.setImageResource(R.drawable.ic_sign_happy_normal);
			ivSad.setImageResource(R.drawable.ic_sign_sad_pressed);
			Toast.makeText(this, "今天已经签到了", Toast.LENGTH_SHORT).show();
		} else {
			//日历尚未加载时没有今天的view
			View todayView = calendarView.getChildAt(today - 1);
			ImageView ivFeel = todayView != null ? (ImageView) todayView.findViewById(R.id.ivFeel) : null;
			//代表今天的心情
			if(status == 1) {
				//签到
				ivHappy.setImageResource(R.drawable.ic_sign_happy_pressed);
				ivSad.setImageResource(R.drawable.ic_sign_sad_normal);
				
				tvHappy.setText(R.string.sign_success);
				// type is set before the request so the screen shows the new sign at once; unsign
				// reverts it if the server rejects the sign or the request fails.
				type = 1;
				//设置日历的表情
				if(ivFeel != null)
					ivFeel.setImageResource(R.drawable.ic_sign_happy_normal);
			} else {
				//签到
				ivHappy.setImageResource(R.drawable.ic_sign_happy_normal);
				ivSad.setImageResource(R.drawable.ic_sign_sad_pressed);
				
				tvSad.setText(R.string.sign_success);
				type = 2;
				if(ivFeel != null)
					ivFeel.setImageResource(R.drawable.ic_sign_sad_normal);
			}
			
			//更新
			HttpParamsBean par = new HttpParamsBean();
			// Only the mood is set here; pack adds the rest of the request.
			par.setStatus(status);
			
			HttpRequest httpRequest = new HttpRequest();
			par = httpRequest.pack(this, par);
			
			RequestParams params = new RequestParams();
			params.put("key", par.getKey());
			params.put("p", par.getValue());
			
			String zone_url = "http://www.service.example/";
			HttpRequest.printUrl(zone_url, "service_ball/ball/", "sign/signday.do", par.getKey(), par.getValue());
			HttpRequest.post(zone_url, "service_ball/ball/", "sign/signday.do", params,
					new JsonHttpResponseHandler(){
						@Override
						public void onSuccess(int statusCode, Header[] headers,
								JSONObject jsonObject) {
							super.onSuccess(statusCode, headers, jsonObject);
							HttpResult result = new HttpResult();
							JSONObject json = result.decode(jsonObject);
							int code = json.optInt("code");

							if(code == 0){
								update(json);
							} else {
								Toast.makeText(SignActivity.this, json.optString("desc"), Toast.LENGTH_SHORT).show();
								// The server's desc text is shown as the reason, then the buttons
								// and today's cell go back to their unsigned look.
								unsign(ivFeel);
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								Throwable throwable, JSONObject errorResponse) {
							super.onFailure(statusCode, headers, throwable, errorResponse);
							unsign(ivFeel);
						}
					});
		}
	}
	
	/***********************
	 * 签到没有成功：恢复未签到的界面，可以重新签到
	 ***********************/
	private void unsign(ImageView ivFeel) {
		type = 0;
		ivHappy.setImageResource(R.drawable.ic_sign_happy_normal);
		ivSad.setImageResource(R.drawable.ic_sign_sad_normal);
		tvHappy.setText(R.string.sign_happy);
		tvSad.setText(R.string.sign_sad);
		if(ivFeel != null)
			ivFeel.setImageDrawable(null);
	}

	/***********************
	 * 更新界面数据
	 ***********************/
	private void update(JSONObject json) {
		//提示
		String desc = json.optString("desc");
		Toast.makeText(SignActivity.this, desc, Toast.LENGTH_SHORT).show();
		//科学家数
		int score = json.optInt("points");
		tvScore.setText(String.format(getString(R.string.sign_score), score));
		//重复天数
		String days = String.valueOf(signDays + 1);
		String day = String.format(getString(R.string.sign_day_num), days); //设置重复天数
		tvRepeatDay.setText(day);
		setTextViewSpan(tvRepeatDay, 150, 0, days.length(), Color.rgb(0xff, 0x5d, 0x9e)); // 设置字体
	}
	
	@Override
	protected void attachBaseContext(Context newBase) {
		// Wrapping the base context lets the Calligraphy library apply its fonts to views inflated
		// in this Activity.
		super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
	}
	
	
	/***************************
	 * 友盟相关信息收集
	 ***************************/
	@Override
	protected void onPause() {
		super.onPause();
		// onPageEnd here pairs with onPageStart in onResume under the same page name, so each
		// visit is timed from resume to pause.
		MobclickAgent.onPageEnd("sign");
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("sign");
		MobclickAgent.onResume(this);
	}
	
	
}
