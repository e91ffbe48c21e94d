/*
 * Shows a scrolling feed made of a banner carousel, a row of subject covers and a paged product
 * list inside a pull-to-refresh list. requestOnlineData fetches all three sections in one call and
 * acts as page one, while requestProductsData appends later pages when the last row comes into
 * view. The fields pageIndex, isLoading and hasMore are shared between these two paths and the
 * list callbacks. They allow only one load-more request at a time and step back a page that was
 * not added. Love clicks change the row and the model first, then post the change, and undoLove
 * rolls it back if the server does not accept it. A user who is not logged in is sent to log in
 * first, and the click is replayed from onActivityResult.
 */
package com.lorvano.crystalball.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnLastItemVisibleListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.lorvano.crystalball.R;
import com.lorvano.crystalball.activity.DetailActivity;
import com.lorvano.crystalball.activity.LoginActivity;
import com.lorvano.crystalball.activity.ProductShowActivity;
import com.lorvano.crystalball.activity.ShareActivity;
import com.lorvano.crystalball.activity.TopicListActivity;
import com.lorvano.crystalball.adapter.HotAdapter;
import com.lorvano.crystalball.bean.Ad;
import com.lorvano.crystalball.bean.DeviceInfoBean;
import com.lorvano.crystalball.bean.EventBean;
import com.lorvano.crystalball.bean.HttpParamsBean;
import com.lorvano.crystalball.bean.MyInfoBean;
import com.lorvano.crystalball.bean.ProductBean;
import com.lorvano.crystalball.bean.SubjectBean;
import com.lorvano.crystalball.ui.ImageIndicatorView;
import com.lorvano.crystalball.ui.ImageIndicatorView.OnItemClickListener;
import com.lorvano.crystalball.ui.util.AutoPlayManager;
import com.lorvano.crystalball.util.AnalyticsUtil;
import com.lorvano.crystalball.util.HttpRequest;
import com.lorvano.crystalball.util.HttpResult;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class HotFragment extends Fragment {

	// UI
	private PullToRefreshListView mPullRefreshListView;
	/**
	 * Inner list of the pull-to-refresh widget; headView is added as its first row, so adapter
	 * rows follow it.
	 */
	private ListView productListView;
	private ImageIndicatorView topView;
	private LinearLayout subjectView;
	private View headView;
	private LayoutInflater inflater;
	private HotAdapter productAdapter;
	private ImageView ivTop;
	// Data
	private List<Ad> topListData;
	/**
	 * A cover's position in this list is the tag set on its view, which subjectClickListener reads
	 * back.
	 */
	private ArrayList<SubjectBean> subjectData;
	/**
	 * Shared with HotAdapter; row indices stored in view tags index into this list in
	 * updateLoveStatus and undoLove.
	 */
	private ArrayList<ProductBean> productData;
	/**
	 * Page number of the latest product request; onRefresh resets it to 1, and load-more raises it
	 * before sending.
	 */
	private int pageIndex = 1;
	private View rootView;
	/**
	 * Love view from the last click, kept so the toggle can be applied once login returns.
	 */
	private View clickView;
	/**
	 * Turned false once a page comes back with fewer products than the server's pagesize, which
	 * stops load-more.
	 */
	private boolean hasMore = true;
	/**
	 * True from the moment a load-more request is sent until its page is added or rolled back.
	 */
	private boolean isLoading = false;

	private OnScrollListener productScrollListener = new OnScrollListener() {
		// First visible row from the latest onScroll call, read when the scroll state changes.
		private int position;

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// The button shows only when scrolling has come to rest with at least 17 rows above
			// the top, and the header row counts among them. A stop at row 20 shows it, and
			// starting a new drag hides it again.
			if (scrollState == SCROLL_STATE_IDLE && position >= 17) {
				ivTop.setVisibility(View.VISIBLE);
			} else {
				ivTop.setVisibility(View.GONE);
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			this.position = firstVisibleItem;
		}

	};
	private OnClickListener returnTopListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			productListView.setSelection(0);
			// Hidden at once, since the list has just been moved to its top row.
			ivTop.setVisibility(View.GONE);
		}
	};

	/**
	 * Keeps one root view across view recreations, so the data, adapter and listeners set up on
	 * the first call are reused afterwards.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_main_hot_content,
					null);
			headView = inflater.inflate(R.layout.view_main_hot_head, null);
			this.inflater = inflater;
			initView();

			init();

			initEvent();
		} else {
			// A reused view may still be attached to the previous container, and Android does not
			// allow a view to be added to a second parent.
			ViewGroup parent = (ViewGroup) rootView.getParent();
			if (parent != null) {
				parent.removeView(rootView);
			}
		}

		return rootView;
	}

	private void initView() {
		mPullRefreshListView = (PullToRefreshListView) rootView
				.findViewById(R.id.refreshListView);
		productListView = mPullRefreshListView.getRefreshableView();
		// The header goes in here, before init sets the adapter, which older Android versions
		// require.
		productListView.addHeaderView(headView);
		topView = (ImageIndicatorView) headView.findViewById(R.id.topView);
		subjectView = (LinearLayout) headView.findViewById(R.id.subjectView);
		ivTop = (ImageView) rootView.findViewById(R.id.ivTop);
	}

	private void init() {
		topListData = new ArrayList<>();
		subjectData = new ArrayList<>();
		productData = new ArrayList<>();

		// The request is sent before the adapter exists, and initProduct calls
		// notifyDataSetChanged on productAdapter when the response is handled.
		requestOnlineData();

		productAdapter = new HotAdapter(getActivity(), productData,
				loveClickListener, shareClickListener, productClickListener);
		productListView.setAdapter(productAdapter);
	}

	private void initEvent() {
		topView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void OnItemClick(View view, int position) {
				Intent intent = new Intent();
				// The carousel position maps straight to topListData because initTop adds ads and
				// image URLs in the same order.
				Ad ad = topListData.get(position);
				int action = ad.getAction();
				// Action 3 opens the website link, action 1 opens a topic list by pictureid, and
				// action 2 opens a detail screen by topicId. Any other action does nothing.
				if (action == 3) {
					String website = ad.getWebsite();
					intent.setAction(Intent.ACTION_VIEW);
					Uri uri = Uri.parse(website);
					intent.setData(uri);
					startActivity(intent);
				} else if (action == 1) {
					String subjectId = ad.getPictureid();
					String title = ad.getTitle();
					intent.setClass(getActivity(), TopicListActivity.class);
					intent.putExtra("title", title);
					intent.putExtra("type", 3);
					intent.putExtra("id", subjectId);
					startActivity(intent);

					EventBean eventBean = new EventBean();
					eventBean.setPictureId(subjectId);
					eventBean.setLocation("1");
					AnalyticsUtil.ClickEvent(view.getContext(), eventBean);
				} else if (action == 2) {
					String topicId = ad.getTopicId();
					intent.setClass(getActivity(), DetailActivity.class);
					intent.putExtra("type", 2);
					intent.putExtra("id", topicId);
					startActivity(intent);

					EventBean eventBean = new EventBean();
					eventBean.setPictureId(topicId);
					eventBean.setLocation("1");
					AnalyticsUtil.ClickEvent(view.getContext(), eventBean);
				}
			}
		});

		mPullRefreshListView
				.setOnRefreshListener(new OnRefreshListener<ListView>() {

					@Override
					public void onRefresh(PullToRefreshBase<ListView> refreshView) {
						// With pageIndex back at 1, initProduct clears the old products instead of
						// appending to them.
						pageIndex = 1;
						requestOnlineData();
					}
				});
		mPullRefreshListView
				.setOnLastItemVisibleListener(new OnLastItemVisibleListener() {

					@Override
					public void onLastItemVisible() {
						// The prefix increment changes the field before the request is sent. That
						// is why requestProductsData steps it back when the page is not added.
						if (!isLoading && hasMore) {
							requestProductsData(++pageIndex);
						}
					}
				});

		mPullRefreshListView.setOnScrollListener(productScrollListener);
		ivTop.setOnClickListener(returnTopListener);
	}

	private void initTop(JSONArray topList) {
		// Cleared on each load so that indices stay aligned with the new images list.
		topListData.clear();
		List<String> images = new ArrayList<>();
		for (int i = 0; i < topList.length(); i++) {
			JSONObject json = topList.optJSONObject(i);
			String path = json.optString("path");
			String website = json.optString("website");
			String topicId = json.optString("topicid");
			String pictureId = json.optString("pictureid");
			String subjectId = json.optString("subjectid");
			String title = json.optString("title");
			int action = json.optInt("action");

			Ad ad = new Ad();
			ad.setAction(action);
			ad.setPath(path);
			ad.setPictureid(pictureId);
			ad.setSubjectId(subjectId);
			ad.setTopicId(topicId);
			ad.setWebsite(website);
			ad.setTitle(title);

			topListData.add(ad);
			images.add(path);
		}

		topView.setupLayoutByUrl(images);

		// 设置图片圆点指示器位置
		topView.setIndicateStyle(0);
		// 启动图片轮播,使用接口自动在指定时间自动在设置中的图片url地址列表中自动按设置顺序进行轮换。
		topView.show();
		// A new manager is created and started on every successful main load.
		AutoPlayManager autoBroadcastManager = new AutoPlayManager(topView);
		autoBroadcastManager.setBroadcastEnable(true);
		autoBroadcastManager.setBroadCastTimes(5);// loop times
		autoBroadcastManager.setBroadcastTimeInterval(3 * 1000L, 3 * 1000L);
		autoBroadcastManager.loop();
	}

	private void initSubject(JSONArray subjectList) {

		subjectView.setBackgroundColor(Color.WHITE);
		// Both the data and the views are cleared, so a refresh replaces the covers instead of
		// adding more.
		subjectData.clear();
		subjectView.removeAllViews();

		for (int i = 0; i < subjectList.length(); i++) {
			JSONObject json = subjectList.optJSONObject(i);
			SubjectBean subject = new SubjectBean();
			String cover = json.optString("path");
			String subjectId = json.optString("subjectid");
			String title = json.optString("title");

			subject.setCover(cover);
			subject.setSubjectId(subjectId);
			subject.setTitle(title);

			subjectData.add(subject);
		}
		ImageLoader loader = ImageLoader.getInstance();
		for (int i = 0; i < subjectData.size(); i++) {
			View view = inflater.inflate(R.layout.view_main_cover, null);
			LayoutParams params = new LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// setMargins takes pixels, so covers are spaced 10 px on each side whatever the screen
			// density.
			params.setMargins(10, 0, 10, 0);
			view.setLayoutParams(params);
			ImageView ivImage = (ImageView) view.findViewById(R.id.ivImage);

			loader.displayImage(subjectData.get(i).getCover(), ivImage);
			subjectView.addView(view);
			// The tag is the index into subjectData, converted back to an int on click.
			view.setTag(i);
			view.setOnClickListener(subjectClickListener);
		}

	}

	private void initProduct(int total, JSONArray productArray) {
		// Page one (first load or refresh) replaces the list; any later page is appended.
		if (pageIndex == 1) {
			productData.clear();
		}
		if (productArray != null) {
			int size = productArray.length();
			// With a pagesize of 20, a page of 12 products sets hasMore false, while a full page
			// of 20 keeps it true and lets the next last-row event ask for another.
			if (size < total) {
				hasMore = false;
			} else {
				hasMore = true;
			}
			for (int i = 0; i < productArray.length(); i++) {
				JSONObject product = productArray.optJSONObject(i);
				ProductBean bean = new ProductBean();
				String img = product.optString("img1");
				String productId = product.optString("productid");
				String price = product.optString("price");
				int shareNum = product.optInt("sharenum");
				int loveNum = product.optInt("lovenum");
				String title = product.optString("info");
				String url = product.optString("producturl");
				String topicId = product.optString("topicid");
				int collect = product.optInt("collect");
				boolean isCollect = collect == 1;

				bean.setProductId(productId);
				bean.setLoveNum(loveNum);
				bean.setShareNum(shareNum);
				bean.setTitle(title);
				bean.setPrice(price);
				bean.setImage(img);
				bean.setUrl(url);
				bean.setTopicId(topicId);
				bean.setCollect(isCollect);

				productData.add(bean);
			}
			productAdapter.notifyDataSetChanged();
			// isLoading is cleared only when an array arrived. requestProductsData checks the flag
			// afterwards to tell whether its page was added.
			isLoading = false;
		}
	}

	private void requestOnlineData() {
		HttpParamsBean httpParamsBean = new HttpParamsBean();
		HttpRequest httpRequest = new HttpRequest();

		// pack fills in key and p, and these two values are the only request parameters sent.
		httpParamsBean = httpRequest.pack(getActivity(), httpParamsBean);
		RequestParams httpParam = new RequestParams();
		httpParam.put("key", httpParamsBean.getKey());
		httpParam.put("p", httpParamsBean.getValue());

		HttpRequest.post("http://www.api.example/", "service_ball/ball/",
				"main/index.do", httpParam,
				new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						HttpResult httpResult = new HttpResult();
						JSONObject json = httpResult.decode(response);
						int code = json.optInt("code");
						// Only code 0 refreshes the sections; any other code leaves the current
						// banner, covers and products in place.
						if (code == 0) {
							JSONArray topList = json.optJSONArray("top");
							JSONArray centerList = json.optJSONArray("center");
							JSONArray productList = json.optJSONArray("product");
							int total = json.optInt("pagesize");
							initTop(topList);
							initSubject(centerList);
							initProduct(total, productList);
							// The tid is kept in the shared DeviceInfoBean instance for use
							// outside this fragment.
							String tid = json.optString("tid");
							DeviceInfoBean bean = DeviceInfoBean.getInstance();
							bean.setTid(tid);
						}
						// Called whatever the code is, and in onFailure too, so the refresh
						// indicator always stops.
						mPullRefreshListView.onRefreshComplete();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
						mPullRefreshListView.onRefreshComplete();
					}
				});
	}

	private OnClickListener subjectClickListener = new OnClickListener() {

		@Override
		public void onClick(View view) {
			// The tag holds the index set in initSubject.
			int position = Integer.valueOf(view.getTag().toString());
			String subjectId = subjectData.get(position).getSubjectId();
			String title = subjectData.get(position).getTitle();
			Intent intent = new Intent();
			intent.setClass(getActivity(), TopicListActivity.class);
			intent.putExtra("id", subjectId);
			intent.putExtra("title", title);
			startActivity(intent);

			EventBean eventBean = new EventBean();
			eventBean.setSubjectId(subjectId);
			eventBean.setLocation("1");
			AnalyticsUtil.ClickEvent(view.getContext(), eventBean);
		}
	};

	private void submitLoveNum(final String productId, final int index,
			final boolean collect) {
		HttpParamsBean httpParamsBean = new HttpParamsBean();
		httpParamsBean.setProductId(productId);
		// collect is the state before the click. Status 1 is sent for an item that was collected
		// and 0 for one that was not, so a first love on an item sends 0.
		if (collect) {
			httpParamsBean.setStatus(1);
		} else {
			httpParamsBean.setStatus(0);
		}
		HttpRequest httpRequest = new HttpRequest();

		httpParamsBean = httpRequest.pack(getActivity(), httpParamsBean);
		RequestParams httpParam = new RequestParams();
		httpParam.put("key", httpParamsBean.getKey());
		httpParam.put("p", httpParamsBean.getValue());

		HttpRequest.post("http://www.api.example/", "service_ball/ball/",
				"goods/storegoods.do", httpParam,
				new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						HttpResult httpResult = new HttpResult();
						JSONObject json = httpResult.decode(response);
						int code = json.optInt("code");
						if (code == 0) {
							// !collect is the new state, which updateLoveStatus has already set; a
							// non-zero code is rolled back the same way as a failed request.
							productData.get(index).setCollect(!collect);
						} else {
							undoLove(index, collect);
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
						undoLove(index, collect);
					}
				});
	}

	private OnClickListener loveClickListener = new OnClickListener() {

		@Override
		public void onClick(View view) {
			// Stored so that onActivityResult can replay this click after login.
			clickView = view;

			MyInfoBean myInfo = MyInfoBean.getInstance();
			boolean isLogin = myInfo.isLogin();
			if (isLogin) {
				updateLoveStatus(clickView);
			} else {
				clickView = view;
				Intent intent = new Intent();
				intent.setClass(getActivity(), LoginActivity.class);
				// Request code 1 starts the login screen; the toggle is applied later only if it
				// returns result code 1.
				startActivityForResult(intent, 1);
			}
		}
	};

	private OnClickListener shareClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// The share view's tag is sent as the id, with type 2.
			String id = v.getTag().toString();
			Intent intent = new Intent();
			intent.putExtra("type", 2);
			intent.putExtra("id", id);
			intent.setClass(getActivity(), ShareActivity.class);
			startActivity(intent);
		}
	};

	private OnClickListener productClickListener = new OnClickListener() {

		@Override
		public void onClick(View view) {
			Intent intent = new Intent();
			// A product row's tag is its product id, which is both passed on and logged.
			String pid = view.getTag().toString();
			intent.setClass(getActivity(), ProductShowActivity.class);
			intent.putExtra("id", pid);
			startActivity(intent);

			EventBean eventBean = new EventBean();
			eventBean.setProductId(pid);
			eventBean.setLocation("1");
			AnalyticsUtil.ClickEvent(view.getContext(), eventBean);
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only resultCode is compared; a value of 1 applies the stored love click to clickView.
		if (resultCode == 1) {
			updateLoveStatus(clickView);
		}
	}

	private void updateLoveStatus(View view) {
		// The view must be a LinearLayout whose child 0 holds the heart icon and whose child 1
		// holds the count, with the row index in child 1's tag.
		LinearLayout linearLayout = (LinearLayout) view;
		TextView tvText = (TextView) linearLayout.getChildAt(0);
		TextView tvLove = (TextView) linearLayout.getChildAt(1);
		int index = Integer.valueOf(tvLove.getTag().toString());
		boolean isCollect = productData.get(index).isCollect();
		// Example: an item with 5 loves that is not collected gets the selected icon, a count of 6
		// and collect true, and then submitLoveNum is called with collect false.
		if (!isCollect) {
			Drawable loveDrawable = getResources().getDrawable(
					R.drawable.ic_love_small_selected);
			// setCompoundDrawables uses the drawable's own bounds, so they are set to its minimum
			// size first or the icon would not show.
			loveDrawable.setBounds(0, 0, loveDrawable.getMinimumWidth(),
					loveDrawable.getMinimumHeight());
			tvText.setCompoundDrawables(loveDrawable, null, null, null);
			int lovenum = productData.get(index).getLoveNum() + 1;
			productData.get(index).setLoveNum(lovenum);
			productData.get(index).setCollect(true);
			tvLove.setText("（" + lovenum + "）");
		} else {
			Drawable loveDrawable = getResources().getDrawable(
					R.drawable.ic_love_small_normal);
			loveDrawable.setBounds(0, 0, loveDrawable.getMinimumWidth(),
					loveDrawable.getMinimumHeight());
			tvText.setCompoundDrawables(loveDrawable, null, null, null);
			int lovenum = productData.get(index).getLoveNum() - 1;
			productData.get(index).setLoveNum(lovenum);
			productData.get(index).setCollect(false);
			tvLove.setText("（" + lovenum + "）");
		}
		String productId = productData.get(index).getProductId();
		// The state from before the click is sent, so submitLoveNum and undoLove can work out both
		// the new state and how to restore it.
		submitLoveNum(productId, index, isCollect);
	}

	/**
	 * 服务器没有保存喜欢：恢复点击前的状态和数量
	 */
	private void undoLove(int index, boolean collect) {
		// Example: an item collected with 8 loves drops to 7 on click. If that is refused, collect
		// true brings it back to collected with 8.
		ProductBean bean = productData.get(index);
		bean.setCollect(collect);
		bean.setLoveNum(bean.getLoveNum() + (collect ? 1 : -1));
		// The rows are redrawn from productData because updateLoveStatus changed the row views
		// directly.
		productAdapter.notifyDataSetChanged();
	}

	/**
	 * The parameter pageIndex hides the field inside this method; HotFragment.this.pageIndex is
	 * the shared field.
	 */
	private void requestProductsData(final int pageIndex) {
		HttpParamsBean httpParamsBean = new HttpParamsBean();
		httpParamsBean.setStatus(0);
		httpParamsBean.setPageno(String.valueOf(pageIndex));
		HttpRequest httpRequest = new HttpRequest();

		httpParamsBean = httpRequest.pack(getActivity(), httpParamsBean);
		RequestParams httpParam = new RequestParams();
		httpParam.put("key", httpParamsBean.getKey());
		httpParam.put("p", httpParamsBean.getValue());

		// Set before sending so that onLastItemVisible does not start another page while this one
		// is pending.
		isLoading = true;
		HttpRequest.post("http://www.api.example/", "service_ball/ball/",
				"goods/goodslist.do", httpParam,
				new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						// 下拉刷新已回到第一页：丢弃这个旧页
						if (pageIndex != HotFragment.this.pageIndex) {
							return;
						}
						HttpResult httpResult = new HttpResult();
						JSONObject json = httpResult.decode(response);
						int code = json.optInt("code");
						int total = json.optInt("pagesize");
						if (code == 0) {
							JSONArray productList = json
									.optJSONArray("product");
							initProduct(total, productList);
						}
						// 这一页没有加上（被拒绝或没有商品）：下次滚动再请求它
						if (isLoading) {
							// Example: page 3 is requested and refused, so the field goes back to
							// 2 and the next last-row event asks for page 3 again.
							HotFragment.this.pageIndex--;
							isLoading = false;
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
						// The step back happens only while this page is still the current one;
						// after a refresh has reset the field to 1, a stale failure leaves it
						// alone.
						if (pageIndex == HotFragment.this.pageIndex) {
							HotFragment.this.pageIndex--;
							isLoading = false;
						}
					}
				});
	}

	@Override
	public void onPause() {
		// onPageEnd here pairs with onPageStart in onResume, so each visible stretch is recorded
		// under the same page name.
		super.onPause();
		MobclickAgent.onPageEnd("hot"); // 统计页面
		MobclickAgent.onPause(getActivity());
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("hot"); // 统计页面
		MobclickAgent.onResume(getActivity());
	}

}
