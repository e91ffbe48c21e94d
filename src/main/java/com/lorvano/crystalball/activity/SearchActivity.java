/*
 * Runs the product search screen and switches between three areas: a suggestion list, a result
 * grid and a no-result view. Suggestion words are fetched once on creation and shown with the
 * keyboard raised. Pressing Enter or tapping a suggestion resets pageIndex to 1 and calls
 * submitSearch; its reply goes through updateUI, which replaces or extends productData. Scrolling
 * the grid to its end fetches the next page, guarded by the shared isLoading and hasMore flags,
 * and replies are checked against pageIndex. Tapping a result opens ProductShowActivity with the
 * product id, and Back returns from results to suggestions before it leaves the screen.
 */
package com.lorvano.crystalball.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.lorvano.crystalball.R;
import com.lorvano.crystalball.adapter.SearchAdapter;
import com.lorvano.crystalball.adapter.SearchResultAdapter;
import com.lorvano.crystalball.bean.HttpParamsBean;
import com.lorvano.crystalball.bean.ProductBean;
import com.lorvano.crystalball.util.HttpRequest;
import com.lorvano.crystalball.util.HttpResult;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class SearchActivity extends  Activity implements View.OnClickListener{

	private EditText etSearch;
	private ListView searchSuggest;
	private TextView tvCancel;
	private GridView gvResult;
	private SearchAdapter suggestAdapter;
	private SearchResultAdapter searchResultAdapter;
	private View suggestView, noResultView;

    /**
     * Page number of the latest search request. It starts at 1, is raised by bottom scrolls and
     * lowered again by a failed page.
     */
    private int pageIndex = 1;
    /**
     * Set by updateUI from the size of each page. While false, reaching the bottom of the grid
     * fetches nothing more.
     */
    private boolean hasMore = true;
    /**
     * True while a result page is in flight, so repeated onScroll calls at the bottom do not send
     * duplicate requests.
     */
    private boolean isLoading = false;

	/**
	 * Backing list of the suggestion adapter; initSearchSuggest appends to it and then notifies
	 * the adapter.
	 */
	private ArrayList<String> suggestBeans;
	/**
	 * Backing list of the result grid. Page 1 clears it, and later pages append to it.
	 */
	private ArrayList<ProductBean> productData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before initView looks up its views.
		setContentView(R.layout.activity_search);
		
		initView();
		init();
		initEvent();
	}

	protected void initView() {
		etSearch = (EditText)findViewById(R.id.etSearch);
		searchSuggest = (ListView)findViewById(R.id.serarchSuggest);
		tvCancel = (TextView)findViewById(R.id.tvCancel);
		gvResult = (GridView)findViewById(R.id.gvResult);
		suggestView = findViewById(R.id.suggestView);
		noResultView = findViewById(R.id.noResultView);
	}

	protected void init() {
		suggestBeans = new ArrayList<>();
		// The suggestion reply arrives through a callback, and initSearchSuggest fills
		// suggestBeans then.
		requestOnLineData();

		suggestAdapter = new SearchAdapter(SearchActivity.this, suggestBeans);
		searchSuggest.setAdapter(suggestAdapter);

		productData = new ArrayList<>();
		searchResultAdapter = new SearchResultAdapter(SearchActivity.this, productData);
		gvResult.setAdapter(searchResultAdapter);
	}

	protected void initEvent() {
		etSearch.setOnKeyListener(searchKeyListener);
		etSearch.addTextChangedListener(searchWatcher);
		searchSuggest.setOnItemClickListener(suggestItemClickListener);
		tvCancel.setOnClickListener(this);
        gvResult.setOnScrollListener(resultScrollListener);
        searchSuggest.setOnScrollListener(suggestScrollListener);
        gvResult.setOnItemClickListener(resultItemClickListener);
	}

	private void initSearchSuggest(JSONArray searchArray) {
		// Each word is appended to the existing list, so a second call would repeat the words
		// already shown.
		for (int i = 0; i < searchArray.length(); i++) {
			JSONObject jsonObject = searchArray.optJSONObject(i);
			String text = jsonObject.optString("word");

			suggestBeans.add(text);
		}

		suggestAdapter.notifyDataSetChanged();
		// Focus and the keyboard are raised only once suggestions have arrived.
		focusSearchBox();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tvCancel:
			hideKeyboard();
			finish();
			break;

		default:
			break;
		}
	}

	private TextWatcher searchWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			// Clearing the box always returns to the suggestions. Typing text changes nothing
			// until Enter is pressed or a suggestion is tapped.
			if (TextUtils.isEmpty(s)) {
				suggestView.setVisibility(View.VISIBLE);
				gvResult.setVisibility(View.GONE);
				noResultView.setVisibility(View.GONE);
			}
		}
	};

    //键盘隐藏动作
    private AbsListView.OnScrollListener suggestScrollListener = new AbsListView.OnScrollListener() {
        // Last scroll state reported for the suggestion list.
        private int scrollState;

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            this.scrollState = scrollState;
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
            // onScroll also fires after layout while the state is idle, so this check hides the
            // keyboard only when the user is actually scrolling.
            if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                hideKeyboard();
            }
        }
    };

	//搜索框点击动作
	private View.OnKeyListener searchKeyListener = new View.OnKeyListener() {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			// Returning true consumes Enter so the box does not receive it.
			if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
				InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(
						Context.INPUT_METHOD_SERVICE);
				// The soft keyboard is hidden only if the input method is active.
				if (imm.isActive()) {
					imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
				}

				String keyword = etSearch.getText().toString().trim();
				// A new search from the box restarts at page 1. updateUI treats page 1 as a fresh
				// result set and clears the grid.
				pageIndex = 1;
				submitSearch(keyword, pageIndex);
				return true;
			}
			return false;
		}
	};

	//搜索结果列表下滑动作
    private AbsListView.OnScrollListener resultScrollListener = new AbsListView.OnScrollListener() {
        private int scrollState;

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            this.scrollState = scrollState;
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // 滚动中时
            if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                // 判断滚动到底部
                if (firstVisibleItem + visibleItemCount == totalItemCount) {
                    if (!isLoading && hasMore) {
                        String keyword = etSearch.getText().toString().trim();
                        // The prefix increment updates the field before the call. After page 1
                        // this requests page 2, and the reply is accepted because the field also
                        // holds 2.
                        submitSearch(keyword, ++pageIndex);
                    }
                }
            }
        }
    };

	//搜索结果条目点击事件
    private AdapterView.OnItemClickListener resultItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The grid position indexes productData directly, and the product id goes to
            // ProductShowActivity under "id".
            String pid = productData.get(position).getProductId();

            Intent intent = new Intent();
            intent.setClass(SearchActivity.this, ProductShowActivity.class);
            intent.putExtra("id", pid);
            startActivity(intent);
        }
    };

	//搜索建议词汇点击事件
	private AdapterView.OnItemClickListener suggestItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			String keyword = suggestBeans.get(position);

			etSearch.setText(keyword);
			// Puts the cursor after the inserted word.
			etSearch.setSelection(keyword.length());

			pageIndex = 1;
			submitSearch(keyword, pageIndex);

			hideKeyboard();
		}
	};

	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
	}
	
	private void showKeyboard() {
		InputMethodManager imm = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// SHOW_FORCED raises the keyboard even though no tap on the box requested it.
		imm.showSoftInput(etSearch, InputMethodManager.SHOW_FORCED);
	}

	private void focusSearchBox() {
		// The box is made focusable and given focus first, because the soft keyboard is shown for
		// the focused view.
		etSearch.setFocusable(true);
		etSearch.setFocusableInTouchMode(true);
		etSearch.requestFocus();
		showKeyboard();
	}

	//请求搜索建议词
	private void requestOnLineData() {
		// 拼装http参数
		HttpParamsBean httpParamsBean = new HttpParamsBean();

		HttpRequest httpRequest = new HttpRequest();
		// No fields are set on the bean; pack alone supplies the posted key and p values.
		httpParamsBean = httpRequest.pack(SearchActivity.this, httpParamsBean);

		RequestParams params = new RequestParams();
		params.put("key", httpParamsBean.getKey());
		params.put("p", httpParamsBean.getValue());

		HttpRequest.printUrl("http://www.shop.example/", "service_ball/ball/",
				"sign/getsignlist.do", httpParamsBean.getKey(),
				httpParamsBean.getValue());

		HttpRequest.post("http://www.shop.example/", "service_ball/ball/", "goods/searchword.do", params,
				new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
										  JSONObject response) {
						super.onSuccess(statusCode, headers, response);

						HttpResult httpResult = new HttpResult();
						JSONObject jobj = httpResult.decode(response);

						int code = jobj.optInt("code");
						// Only code 0 fills the suggestions, taken from the reply's "search"
						// array.
						if (code == 0) {
							JSONArray searches = jobj.optJSONArray("search");
							initSearchSuggest(searches);
						}
					}
				});
	}

	//请求搜索结果
	private void submitSearch(String keyword, final int pageIndex) {
		// 拼装http参数

		HttpParamsBean httpParamsBean = new HttpParamsBean();

		// The keyword and page number travel inside the packed p value, not as separate form
		// fields.
		httpParamsBean.setWord(keyword);
		httpParamsBean.setPageno(String.valueOf(pageIndex));

		HttpRequest httpRequest = new HttpRequest();
		httpParamsBean = httpRequest.pack(SearchActivity.this, httpParamsBean);

		RequestParams params = new RequestParams();
		params.put("key", httpParamsBean.getKey());
		params.put("p", httpParamsBean.getValue());

		HttpRequest.printUrl("http://www.shop.example/", "service_ball/ball/",
				"goods/searchgoodslist.do",
				httpParamsBean.getKey(), httpParamsBean.getValue());

		// Set before posting. onSuccess clears it once this search's page is taken, onFailure after
		// a failure, which allows the next page. The parsed reply arrives after onFinish.
		isLoading = true;
		HttpRequest.post("http://www.shop.example/", "service_ball/ball/", "goods/searchgoodslist.do", params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
										  JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						// A newer search has restarted the pages: this reply belongs to the old one.
						if (pageIndex != SearchActivity.this.pageIndex) {
							return;
						}
						isLoading = false;

						HttpResult httpResult = new HttpResult();
						JSONObject jobj = httpResult.decode(response);

						int code = jobj.optInt("code");
                        // Read as "pagesize" and passed to updateUI, which compares it with the
                        // number of products received.
                        int total = jobj.optInt("pagesize");

						if (code == 0) {
							JSONArray products = jobj.optJSONArray("product");
							updateUI(total, products);
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable, errorResponse);
						// The page did not arrive, so the next scroll asks for it again.
						if (pageIndex == SearchActivity.this.pageIndex) {
							// For example, if page 3 fails the field drops back to 2, and the next
							// ++pageIndex asks for 3 again.
							SearchActivity.this.pageIndex--;
							isLoading = false;
						}
					}
				});
	}

	/**
	 * Reads the pageIndex field; onSuccess has already confirmed that it matches the page this
	 * reply was for.
	 */
	private void updateUI(int total, JSONArray products) {
		// An empty first page shows the no-result view and leaves productData and hasMore as they
		// were.
		if (pageIndex == 1 && (products == null || products.length() == 0)) {// 第一页请求为空
			noResultView.setVisibility(View.VISIBLE);
			gvResult.setVisibility(View.GONE);
			suggestView.setVisibility(View.GONE);
			return;
		}

		if (pageIndex == 1) {// 第一页请求清空集合
			productData.clear();
		}

		suggestView.setVisibility(View.GONE);
		noResultView.setVisibility(View.GONE);
		gvResult.setVisibility(View.VISIBLE);

        // A later page without a product array counts as empty.
        int size = products == null ? 0 : products.length();
        // A page smaller than total ends paging. With total 20, a page of 12 sets hasMore to
        // false, and a full 20 keeps it true.
        if (size < total) {
            hasMore = false;
        } else {
            hasMore = true;
        }

		for (int i = 0; i < size; i++) {
			JSONObject product = products.optJSONObject(i);
			ProductBean productBean = new ProductBean();
			// Only these five fields are copied; productid is what the result click later sends to
			// the detail screen.
			productBean.setImage(product.optString("img1"));
			productBean.setPrice(product.optString("price"));
			productBean.setTitle(product.optString("goodsname"));
			productBean.setLoveNum(product.optInt("lovenum"));
			productBean.setProductId(product.optString("productid"));

			productData.add(productBean);
		}
		
		searchResultAdapter.notifyDataSetChanged();
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
	}

    @Override
    public void onBackPressed() {
        // While results or the no-result view are showing, Back returns to the suggestion list
        // instead of closing the screen; a second Back then leaves.
        if (gvResult.isShown() || noResultView.isShown()) {
            gvResult.setVisibility(View.GONE);
            noResultView.setVisibility(View.GONE);
            suggestView.setVisibility(View.VISIBLE);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The page name "search" here pairs with onPageStart in onResume so the analytics agent
        // can time this screen.
        MobclickAgent.onPageEnd("search");
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("search");
        MobclickAgent.onResume(this);
    }
}
