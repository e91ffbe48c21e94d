/*
 * Shows a points mall. The score and product list are fetched from the goods mall endpoint, and
 * each product becomes one page in the pagers and productsData lists shared with MallAdapter. The
 * exchange button of a page carries its ProductBean as a tag. A user who is not logged in is sent
 * to LoginActivity for a result. Otherwise doExchange checks stock and points, shows a confirm
 * dialog and remembers exchangeId, and confirming posts that id to the exchange endpoint. A result
 * code of 1 from the login screen refreshes the score from MyInfoBean.
 */
package com.lorvano.crystalball.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.alertdialog.CustomDialog;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.ryanharter.viewpager.ViewPager;
import com.lorvano.crystalball.R;
import com.lorvano.crystalball.adapter.MallAdapter;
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

public class MallActivity extends Activity implements View.OnClickListener {
	private ViewPager mPager;
	/**
	 * pagers and productsData are parallel lists, where index i in each describes the same
	 * product. The adapter is given these same list objects.
	 */
	private List<View> pagers = new ArrayList<View>();
	private MallAdapter mallAdapter;
	private ArrayList<ProductBean> productsData;
	private TextView tvScore;
	/**
	 * Set by doExchange when the confirm dialog is shown, and read by submitExchange when the user
	 * confirms.
	 */
	private String exchangeId;

	private View.OnClickListener exchangeClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The clicked view's tag is cast to ProductBean, so any view given this listener must
			// carry one as its tag.
			ProductBean product = (ProductBean) v.getTag();
			MyInfoBean myInfo = MyInfoBean.getInstance();
			if (!myInfo.isLogin() ) {
				Intent intent = new Intent();
				intent.setClass(MallActivity.this, LoginActivity.class);
				// Request code 1; onActivityResult checks only the result code.
				startActivityForResult(intent, 1);
			} else {
				doExchange(product);
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
		init();
		initEvent();
	}

	private void initView() {
		setContentView(R.layout.activity_mall);
		initTitleBar();

		mPager = (ViewPager) findViewById(R.id.pager);
	}

	private void initTitleBar() {
		ImageView ivLeft = (ImageView) findViewById(R.id.ivLeft);
		ivLeft.setImageResource(R.drawable.ic_title_back);
		ivLeft.setOnClickListener(this);
		tvScore = (TextView) findViewById(R.id.tvScore);
		TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText(R.string.activity_title_mall);
	}

	private void init() {
		productsData = new ArrayList<ProductBean>();
		// The response handler appends to productsData and pagers and then calls
		// notifyDataSetChanged, which is why the adapter below is built over these same lists.
		requestOnlineData();		

		mallAdapter = new MallAdapter(productsData, pagers, exchangeClickListener);
		mPager.setAdapter(mallAdapter);
		
		// Shows 0 until the mall response supplies the real points.
		tvScore.setText("0");
	}
	
	/**
	 * 获取网络数据
	 */
	private void requestOnlineData(){
		HttpParamsBean bean = new HttpParamsBean();
		HttpRequest request = new HttpRequest();
		// The packed key and value are sent as the "key" and "p" parameters.
		bean = request.pack(MallActivity.this, bean);
		RequestParams params = new RequestParams();
		params.put("key", bean.getKey());
		params.put("p", bean.getValue());
		HttpRequest.printUrl("http://www.service.example/", "service_ball/ball/", "goods/goodsmall.do", bean.getKey(), bean.getValue());
		HttpRequest.post("http://www.service.example/", "service_ball/ball/", "goods/goodsmall.do", params, new JsonHttpResponseHandler() {
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				HttpResult result = new HttpResult();
				response = result.decode(response);
				int code = response.optInt("code");
				// Only code 0 updates the view; any other code leaves the score at 0 and the pager
				// empty.
				if (code == 0) {
					//显示当前积分
					int score = response.optInt("points");
					tvScore.setText(String.valueOf(score));
					//显示当前商品信息
					JSONArray productArray = response.optJSONArray("product");				
					initProductView(productArray);
					mallAdapter.notifyDataSetChanged();
				}
			}
		});
	}
	
	/**
	 * 补全当前页面
	 * @param productArray
	 */
	private void initProductView(JSONArray productArray){
		LayoutInflater inflater = LayoutInflater.from(this);
		// Adds one inflated page per array element, together with its ProductBean at the same
		// index.
		for(int i = 0 ; i < productArray.length(); i++){
			View productView = inflater.inflate(R.layout.view_mall_products, null);  
			//商品数据
			JSONObject productJson = productArray.optJSONObject(i);
			String title = productJson.optString("goodsname");
			String detail = productJson.optString("goodsdetail");
			// A count of 0 later makes doExchange refuse with the out-of-stock message.
			int count =  productJson.optInt("count");
			int type =  productJson.optInt("type");
			// The price is stored as a string; doExchange parses it back through Double, so 150
			// becomes "150" and then 150.
			String price = String.valueOf(productJson.optInt("price"));
			String productId = productJson.optString("productid");
			String url = productJson.optString("producturl");
			String image = productJson.optString("img1");
			
			ProductBean product = new ProductBean();
			product.setProductId(productId);
			product.setTitle(title);
			product.setCount(count);
			product.setDetail(detail);
			product.setPrice(price);
			product.setImage(image);
			product.setUrl(url);
			product.setType(type);
			productsData.add(product);
			pagers.add(productView);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Any result code of 1 refreshes the score, whatever the request code was.
		if(resultCode == 1){		
			MyInfoBean myInfo = MyInfoBean.getInstance();
			tvScore.setText(String.valueOf(myInfo.getScore()));
		}
	}
	
	/**
	 * 兑换商品
	 */
	private void doExchange(ProductBean product){
		MyInfoBean myInfo = MyInfoBean.getInstance();		
		// Stock is checked before points. For example, with price "150" and score 120, 150 > 120
		// shows the insufficient-points toast; with score 150 the confirm dialog opens.
		if(product.getCount() == 0){
			Toast.makeText(MallActivity.this, R.string.mall_exchange_empty, Toast.LENGTH_SHORT).show();
		}else if((int)Double.parseDouble(product.getPrice()) > myInfo.getScore()){
			Toast.makeText(MallActivity.this, R.string.mall_exchange_less, Toast.LENGTH_SHORT).show();
		}else{
			String title = this.getString(R.string.mall_confirm_title);
			String msg = String.format(this.getString(R.string.mall_confirm_msg),(int)Double.parseDouble(product.getPrice()));
			CustomDialog.Builder builder = new CustomDialog.Builder(this);
			builder.setTitle(title)
					.setMessage(msg)
					.setNegativeButton(R.string.button_cancel, null)
					.setPositiveButton(R.string.button_ok, exchangeConfirmListener).create().show();
			
			// A later doExchange call overwrites this, so a confirm always submits the product
			// whose dialog was shown last.
			exchangeId = product.getProductId();			
		}
	}
		
	private DialogInterface.OnClickListener exchangeConfirmListener = new DialogInterface.OnClickListener(){
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The dialog is dismissed before the request is sent.
			dialog.dismiss();		
			submitExchange();
		}		
	};

	private void initEvent() {

	}

	/**
	 * 提交积分兑换
	 */
	private void submitExchange() {		
		HttpParamsBean bean = new HttpParamsBean();
		bean.setId(exchangeId);
		HttpRequest request = new HttpRequest();
		bean = request.pack(MallActivity.this, bean);
		RequestParams params = new RequestParams();
		params.put("key", bean.getKey());
		params.put("p", bean.getValue());
		HttpRequest.printUrl("http://www.service.example/", "service_ball/ball/", "goods/goodsexchange.do", bean.getKey(), bean.getValue());
		
		// On code 0 the server's desc text is shown; the displayed score is not updated here.
		HttpRequest.post("http://www.service.example/", "service_ball/ball/", "goods/goodsexchange.do", params, new JsonHttpResponseHandler() {
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				HttpResult result = new HttpResult();
				response = result.decode(response);
				int code = response.optInt("code");
				if (code == 0) {
					String desc = response.optString("desc");
					Toast.makeText(MallActivity.this, desc, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.ivLeft:
			finish();
			break;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("mall");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("mall");
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
	}


}
