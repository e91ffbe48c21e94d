/*
 * Shows the home topic list and fetches it from the server page by page as the user drags to the
 * bottom. The scroll listener, requestOnlineData and its reply callbacks share pageIndex, hasMore
 * and isLoading: a request raises isLoading, and its reply either appends rows through
 * initTopicList or rolls pageIndex back. A tap on a row opens DetailActivity and reports a click
 * event. A tap on a row's love counter flips it at once, posts the change, and rolls it back if
 * the server refuses. When the user is logged out, the tap goes through LoginActivity first and
 * the flip is applied in onActivityResult.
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
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.lorvano.crystalball.R;
import com.lorvano.crystalball.activity.DetailActivity;
import com.lorvano.crystalball.activity.LoginActivity;
import com.lorvano.crystalball.adapter.TopicAdapter;
import com.lorvano.crystalball.bean.EventBean;
import com.lorvano.crystalball.bean.HttpParamsBean;
import com.lorvano.crystalball.bean.MyInfoBean;
import com.lorvano.crystalball.bean.TopicBean;
import com.lorvano.crystalball.util.AnalyticsUtil;
import com.lorvano.crystalball.util.HttpRequest;
import com.lorvano.crystalball.util.HttpResult;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 首页专题列表，分页加载
 */
public class TopicFragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * Inflated once and then kept across view recreations, so coming back to this fragment reuses
     * the loaded list instead of fetching page one again.
     */
    private View rootView;
    private ListView topicList;
    /**
     * The same list instance the adapter reads; it is only cleared or appended to, and the adapter
     * is then notified.
     */
    private ArrayList<TopicBean> topicData;
    private TopicAdapter topicAdapter;

    /**
     * The last page requested. It is raised before each scroll request and lowered again when that
     * request fails, so after a failure it names the last page received.
     */
    private int pageIndex = 1;
    /**
     * Cleared once a page comes back shorter than the server's page size, which stops all further
     * scroll requests.
     */
    private boolean hasMore = true;
    /* 是否正在加载数据 */
    private boolean isLoading = false;

    /* 爱心点击后布局变更 */
    private View clickView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_main_topic_content, null);
            // initView must run first because init uses topicList; init sets the adapter before
            // the first request so that its reply has a list to fill.
            initView();
            init();
            initEvent();
        } else {
            // A view can have only one parent, so the cached rootView is detached from its old
            // container before being returned; re-adding a view that still has a parent throws.
            ViewGroup p = (ViewGroup) rootView.getParent();
            if (p != null) {
                p.removeView(rootView);
            }
        }
        return rootView;
    }

    private void initView() {
        topicList = (ListView) rootView.findViewById(R.id.topicList);
    }

    private void init() {
        topicData = new ArrayList<>();
        topicAdapter = new TopicAdapter(getActivity(), topicData, loveClickListener);
        topicList.setAdapter(topicAdapter);
        requestOnlineData(pageIndex);
    }

    private void initEvent() {
        topicList.setOnItemClickListener(this);
        topicList.setOnScrollListener(listScrollListener);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
        // The position indexes topicData directly, since no header rows are added to this list.
        String topicId = topicData.get(index).getTopicId();
        Intent intent = new Intent();
        intent.setClass(getActivity(), DetailActivity.class);
        intent.putExtra("id", topicId);
        startActivity(intent);

        // The click report is sent after the detail screen starts, and its reply is not read.
        EventBean event = new EventBean();
        event.setTopicId(topicId);
        event.setLocation("1");
        AnalyticsUtil.ClickEvent(view.getContext(), event);
    }

    private AbsListView.OnScrollListener listScrollListener = new AbsListView.OnScrollListener() {

        // The latest scroll state. onScroll only loads while the user is scrolling, so calls made
        // while the list sits idle never start a page request.
        int scrollState;

        @Override
        public void onScrollStateChanged(AbsListView absListView, int state) {
            this.scrollState = state;
        }

        @Override
        public void onScroll(AbsListView absListView, int first, int visibleCount, int totalCount) {
            // Loads when the last row is visible: with first 5 and visibleCount 5, the sum reaches
            // a totalCount of 10. isLoading keeps the many onScroll calls of one drag from
            // requesting the same page twice, and the pre-increment makes the field and the
            // request agree on the new page.
            if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                    && first + visibleCount == totalCount && !isLoading && hasMore) {
                requestOnlineData(++pageIndex);
            }
        }
    };

    /**
     * The clicked view must be a TextView whose tag holds the row's index in topicData, because
     * updateLoveStatus reads it that way.
     */
    private View.OnClickListener loveClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // Remembered so the flip can be applied to this same counter after a login round trip.
            clickView = view;
            if (MyInfoBean.getInstance().isLogin()) {
                updateLoveStatus(view);
            } else {
                Intent intent = new Intent();
                intent.setClass(getActivity(), LoginActivity.class);
                // Request code 1; the answer is handled in onActivityResult.
                startActivityForResult(intent, 1);
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // LoginActivity finishes with result code 1 after a successful login, as AccountTest
        // asserts; that result applies the pending flip, and any other result leaves the counter
        // unchanged.
        if (resultCode == 1) updateLoveStatus(clickView);
    }

    private void updateLoveStatus(View view) {
        TextView tvLoveNum = (TextView) view;
        // The tag is parsed as an int, so a tag that is not a number throws NumberFormatException.
        int index = Integer.valueOf(tvLoveNum.getTag().toString());
        TopicBean topic = topicData.get(index);
        boolean isCollect = topic.isCollect();
        // Flips the state before the server answers. A topic at 7 loves that is not collected
        // becomes collected with 8, and the reverse case drops it by one. The pre-click isCollect
        // is passed on so that the request and any rollback know which way the click went.
        if (!isCollect) {
            topic.setCollect(true);
            topic.setLoveNum(topic.getLoveNum() + 1);
            tvLoveNum.setBackgroundResource(R.drawable.bg_love_selected);
        } else {
            topic.setCollect(false);
            topic.setLoveNum(topic.getLoveNum() - 1);
            tvLoveNum.setBackgroundResource(R.drawable.bg_love_normal);
        }
        tvLoveNum.setText(String.valueOf(topic.getLoveNum()));
        submitLoveNum(topic.getTopicId(), index, isCollect);
    }

    private void submitLoveNum(String topicId, final int index, final boolean isCollect) {
        HttpParamsBean httpParams = new HttpParamsBean();
        httpParams.setId(topicId);
        if (isCollect) {
            httpParams.setStatus(1);// 取消
        } else {
            httpParams.setStatus(0);// 点赞
        }
        // pack adds device info and encodes the bean; the resulting key and encoded body are sent
        // as the form fields key and p.
        HttpRequest httpRequest = new HttpRequest();
        httpParams = httpRequest.pack(getActivity(), httpParams);

        RequestParams params = new RequestParams();
        params.put("key", httpParams.getKey());
        params.put("p", httpParams.getValue());

        HttpRequest.post("http://www.topicball.example/", "service_ball/ball/", "topic/storetopic.do", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                JSONObject jsonObject = new HttpResult().decode(response);
                // Code 0 confirms the flip; the flag set here only restates what updateLoveStatus
                // already wrote.
                if (jsonObject.optInt("code") == 0) {
                    topicData.get(index).setCollect(!isCollect);
                } else {
                    // A refusal, or a reply HttpResult cannot decode (code -1), rolls the row
                    // back.
                    undoLove(index, isCollect);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                // A network failure rolls the row back as well.
                undoLove(index, isCollect);
            }
        });
    }

    /**
     * 服务器没有保存点赞：恢复点击前的状态和数量
     */
    private void undoLove(int index, boolean isCollect) {
        // isCollect is the state before the click. If the topic was collected, the click took one
        // love away, so one is added back (7 becomes 8); otherwise one is removed.
        // notifyDataSetChanged redraws the row, because updateLoveStatus changed the counter's
        // text and background directly.
        TopicBean topic = topicData.get(index);
        topic.setCollect(isCollect);
        topic.setLoveNum(topic.getLoveNum() + (isCollect ? 1 : -1));
        topicAdapter.notifyDataSetChanged();
    }

    /**
     * Page 1 replaces the list and later pages append to it. hasMore compares the rows received
     * with the server's page size: with pagesize 10, a page of 10 rows keeps loading on, while a
     * page of 7 ends it. A missing array leaves hasMore unchanged but still clears isLoading. The
     * title is taken from the info field.
     */
    private void initTopicList(int recordCount, JSONArray jsonArray) {
        if (pageIndex == 1) {
            topicData.clear();
        }
        if (jsonArray != null) {
            hasMore = jsonArray.length() >= recordCount;
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.optJSONObject(i);
                TopicBean bean = new TopicBean();
                bean.setTopicId(jsonObject.optString("topicid"));
                bean.setCover(jsonObject.optString("cover"));
                bean.setTitle(jsonObject.optString("info"));
                bean.setLoveNum(jsonObject.optInt("lovenum"));
                bean.setCollect(jsonObject.optInt("collect") == 1);
                topicData.add(bean);
            }
        }
        topicAdapter.notifyDataSetChanged();
        isLoading = false;
    }

    /**
     * The parameter shadows the field, so the callbacks reach the field as
     * TopicFragment.this.pageIndex. printUrl logs the full request just before it is posted.
     */
    private void requestOnlineData(int pageIndex) {
        // Raised before the request is built, so no scroll event can start a second request while
        // this one is pending.
        isLoading = true;
        HttpParamsBean httpParams = new HttpParamsBean();
        httpParams.setPageno(String.valueOf(pageIndex));
        HttpRequest httpRequest = new HttpRequest();
        httpParams = httpRequest.pack(getActivity(), httpParams);

        RequestParams params = new RequestParams();
        params.put("key", httpParams.getKey());
        params.put("p", httpParams.getValue());

        String site = "topic/gettopiclist.do";
        HttpRequest.printUrl("http://www.topicball.example/", "service_ball/ball/", site, httpParams.getKey(), httpParams.getValue());
        HttpRequest.post("http://www.topicball.example/", "service_ball/ball/", site, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                JSONObject jsonObject = new HttpResult().decode(response);
                if (jsonObject.optInt("code") == 0) {
                    initTopicList(jsonObject.optInt("pagesize"), jsonObject.optJSONArray("topic"));
                } else {
                    // The page was refused: the next scroll asks for it again.
                    TopicFragment.this.pageIndex--;
                    isLoading = false;
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                // If the first page fails, pageIndex drops to 0, and the next scroll's
                // pre-increment asks for page 1 again.
                TopicFragment.this.pageIndex--;
                isLoading = false;
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Umeng page and session tracking; the page name here must match the onPageStart call in
        // onResume.
        MobclickAgent.onPageEnd("topic");
        MobclickAgent.onPause(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("topic");
        MobclickAgent.onResume(getActivity());
    }
}
