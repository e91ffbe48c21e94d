/*
 * Lists the user's stored topics in a paged grid, with a heart on each cell that marks or unmarks
 * the topic on the server. Each onResume loads page 1 again, scrolling to the last cell loads the
 * next page, and updateUI turns each topic array into TopicBean rows. A heart tap changes the row
 * at once and posts the change, and a refused or failed post puts the row back. Page number, the
 * more-pages flag and the loading flag are shared by the scroll listener, the request callbacks
 * and updateUI.
 */
package com.lorvano.crystalball.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.lorvano.crystalball.R;
import com.lorvano.crystalball.activity.DetailActivity;
import com.lorvano.crystalball.adapter.MyTopicAdapter;
import com.lorvano.crystalball.bean.EventBean;
import com.lorvano.crystalball.bean.HttpParamsBean;
import com.lorvano.crystalball.bean.TopicBean;
import com.lorvano.crystalball.util.AnalyticsUtil;
import com.lorvano.crystalball.util.HttpRequest;
import com.lorvano.crystalball.util.HttpResult;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class MyTopicFragment extends Fragment {
	/**
	 * Inflated once and reused, so the adapter, the list and the listeners survive when the
	 * fragment's view is recreated.
	 */
	private View rootView; // 父视图
	private GridView gvTopic;
	private View emptyView;

	private MyTopicAdapter topicAdapter;
	/**
	 * Backing list of the adapter, changed in place; the grid position and the heart's tag are
	 * indexes into it.
	 */
	private ArrayList<TopicBean> topicData;
	/**
	 * Page last requested, starting at 1; it is raised before a next-page request and lowered
	 * again when that page is not applied.
	 */
	private int pageIndex = 1;
	/**
	 * Cleared by updateUI when a page comes back shorter than pagesize, which stops further scroll
	 * loads.
	 */
	private boolean hasMore = true;
	/**
	 * Set while a request is unresolved, so the scroll listener does not send a second one.
	 */
	private boolean isLoading = false;

	// 专题的监听事件
	private AdapterView.OnItemClickListener topicClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			// The clicked position indexes topicData, the same list the adapter draws.
			TopicBean topic = topicData.get(position);
			String topicId = topic.getTopicId();
			Intent intent = new Intent();
			intent.setClass(getActivity(), DetailActivity.class);

			intent.putExtra("id", topicId);
			startActivity(intent);

			EventBean event = new EventBean();
			event.setTopicId(topicId);
			event.setType("3");
			event.setLocation("3");
			AnalyticsUtil.ClickEvent(view.getContext(), event);
		}
	};

	// 喜欢点击监听器
	private View.OnClickListener loveClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			updateLoveStatus(v);
		}
	};

	// 专题滚动监听器
	private AbsListView.OnScrollListener topicScrollListener = new AbsListView.OnScrollListener() {

		// Holds the latest scroll state, because onScroll can also be called while the list is
		// idle and must not load then.
		private int scrollState;

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {

			this.scrollState = scrollState;
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {

			// Loads only while the user is scrolling (not idle) and the last item is
			// visible. For example, first 6 + visible 6 == total 12 requests page 2.
			if (scrollState != SCROLL_STATE_IDLE
					&& ((firstVisibleItem + visibleItemCount) == totalItemCount)
					&& !isLoading && hasMore) {

				// pageIndex is raised before the call so the callbacks can tell whether their page
				// is still current; from page 2, page 3 is requested.
				requestTopicData(++pageIndex);
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (rootView == null) {
			 rootView = inflater.inflate(R.layout.fragment_myproduct,
					null);
			// Order matters: init and initEvent work on the grid that initView looks up.
			initView();
			init();
			initEvent();
		} else {
		    // Android will not add a view that already has a parent, so the reused root is first
		    // removed from its old container.
		    ViewGroup parent = (ViewGroup) rootView.getParent();
            if(parent != null){
                parent.removeView(rootView);
            }
		}
		return rootView;
	}

	private void initView() {
		gvTopic = (GridView) rootView.findViewById(R.id.gvProduct);
		emptyView = rootView.findViewById(R.id.emptyView);
	}

	private void init() {
		topicData = new ArrayList<TopicBean>();
		topicAdapter = new MyTopicAdapter(getActivity(), topicData,
				loveClickListener);
		gvTopic.setAdapter(topicAdapter);
	}

	private void initEvent() {

		gvTopic.setOnScrollListener(topicScrollListener);
		gvTopic.setOnItemClickListener(topicClickListener);
	}

	private void updateLoveStatus(View view) {
		// 更新状态
		ImageView ivLove = (ImageView) view;
		// The tag on the heart holds the row index as text.
		int index = Integer.valueOf(ivLove.getTag().toString());

		// The state before the tap is kept in isCollect; the row and icon flip now, and the
		// callbacks use the old value to undo the change.
		boolean isCollect = topicData.get(index).isCollect();
		if (!isCollect) {

			ivLove.setImageResource(R.drawable.ic_me_love_selected);
			topicData.get(index).setCollect(true);
		} else {

			ivLove.setImageResource(R.drawable.ic_me_love_normal);
			topicData.get(index).setCollect(false);
		}

		String topicId = topicData.get(index).getTopicId();
		submitLoveNum(topicId, index, isCollect);
	}

	private void submitLoveNum(String topicId, final int index,
			final boolean isCollect) {

		HttpParamsBean bean = new HttpParamsBean();
		bean.setId(topicId);

		if (isCollect) {

			// The server gets the pre-tap state, 1 for a topic that was marked and 0 for one that
			// was not.
			bean.setStatus(1);
		} else {

			bean.setStatus(0);
		}

		HttpRequest request = new HttpRequest();
		bean = request.pack(getActivity(), bean);

		RequestParams params = new RequestParams();
		params.put("key", bean.getKey());
		params.put("p", bean.getValue());
		HttpRequest.post("http://www.crystalball.example/", "service_ball/ball/",
				"topic/storetopic.do", params, new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						HttpResult result = new HttpResult();
						JSONObject object = result.decode(response);
						int code = object.optInt("code");

						if (code == 0) {

							// Code 0 keeps the state the tap set; the icon already shows it, so
							// the grid is not redrawn.
							topicData.get(index).setCollect(!isCollect);
						} else {

							// Refused: the heart goes back to its state before the tap.
							topicData.get(index).setCollect(isCollect);
							topicAdapter.notifyDataSetChanged();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable, errorResponse);
						// On a failed request the row returns to its pre-tap state and the grid is
						// redrawn to match.
						topicData.get(index).setCollect(isCollect);
						topicAdapter.notifyDataSetChanged();
					}
				});
	}

	@Override
	public void onResume() {
		super.onResume();

		// Resetting to 1 here also makes any reply for a later page that is still in flight stale,
		// so its callback ignores it.
		pageIndex = 1;
		// 专题赋值
		requestTopicData(pageIndex);
	}

	private void requestTopicData(final int pageIndex) {

		// Raised before sending, which keeps further scrolls from starting a request until this
		// one resolves.
		isLoading = true;
		HttpParamsBean bean = new HttpParamsBean();

		bean.setPageno(String.valueOf(pageIndex));

		HttpRequest request = new HttpRequest();
		bean = request.pack(getActivity(), bean);

		RequestParams params = new RequestParams();
		params.put("key", bean.getKey());
		params.put("p", bean.getValue());

		HttpRequest.printUrl("http://www.crystalball.example/", "service_ball/ball/",
				"topic/storetopiclist.do", bean.getKey(), bean.getValue());

		HttpRequest.post("http://www.crystalball.example/", "service_ball/ball/",
				"topic/storetopiclist.do", params, new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						// onResume has gone back to page 1 since this page was asked for.
						if (pageIndex != MyTopicFragment.this.pageIndex) {
							return;
						}
						HttpResult result = new HttpResult();

						JSONObject object = result.decode(response);
						int code = object.optInt("code");
						// The pagesize value is passed to updateUI as the full-page size.
						int total = object.optInt("pagesize");

						if (code == 0) {

							// A reply with a topic array clears isLoading inside updateUI; without
							// one the flag stays set for the rollback below.
							updateUI(total, object);

						}
						// The page was not applied (refused or without rows): the next scroll asks
						// for it again.
						if (isLoading) {
							// For example, with pageIndex 2 and a refused reply, pageIndex drops
							// to 1 and the next scroll to the end asks for page 2 again.
							MyTopicFragment.this.pageIndex--;
							isLoading = false;
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable, errorResponse);
						// A failure for a page that is no longer current, such as one replaced by
						// onResume, changes nothing.
						if (pageIndex == MyTopicFragment.this.pageIndex) {
							MyTopicFragment.this.pageIndex--;
							isLoading = false;
						}
					}
				});
	}

	private void updateUI(int total, JSONObject object) {

		// The field is used here; the callback only calls this when it equals the page that was
		// requested. Page 1 replaces the rows.
		if (pageIndex == 1) {
			topicData.clear();
		}

		JSONArray array = object.optJSONArray("topic");
		if (array != null) {
			int length = array.length();
			// Fewer rows than pagesize means the last page: 3 rows with pagesize 10 sets hasMore
			// false, while a full 10 keeps it true.
			if (length < total) {

				hasMore = false;
			} else {

				hasMore = true;
			}

			// 设置空界面是否显示
			if (length == 0 && pageIndex == 1) {

				// The empty view appears only when the first page has no rows; an empty later page
				// leaves the earlier rows on show.
				emptyView.setVisibility(View.VISIBLE);
				gvTopic.setVisibility(View.GONE);
			} else {

				emptyView.setVisibility(View.GONE);
				gvTopic.setVisibility(View.VISIBLE);
			}

			JSONObject viewObject = null;
			TopicBean topic = null;
			for (int i = 0; i < length; i++) {

				topic = new TopicBean();
				viewObject = array.optJSONObject(i);
				topic.setTopicId(viewObject.optString("topicid"));
				topic.setCover(viewObject.optString("cover"));
				topic.setTitle(viewObject.optString("info"));
				// Each topic loaded here starts marked, so its first heart tap unmarks it and
				// sends status 1.
				topic.setCollect(true);
				topicData.add(topic);
			}

			topicAdapter.notifyDataSetChanged();

			// The page is now applied, so the rollback in the caller is skipped and scrolling may
			// load the next page.
			isLoading = false;
		}
	}
}
