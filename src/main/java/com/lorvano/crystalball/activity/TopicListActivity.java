/*
 * Shows a paged list of topics for the id passed in the launching intent, fetching each page from
 * a server endpoint chosen by the integer type extra and appending it to topicData, which
 * TopicAdapter renders. While the user scrolls, reaching the last row requests the next page,
 * guarded by the isLoading and hasMore flags. A failed or refused page rolls pageIndex back so the
 * same page is asked for again. Tapping a heart flips the topic's collect flag and count at once,
 * then posts the change and restores the earlier values if the server does not accept it; users
 * who are not logged in are sent to LoginActivity first.
 */
package com.lorvano.crystalball.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.lorvano.crystalball.R;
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

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class TopicListActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private ListView topicList;

    private ArrayList<TopicBean> topicData;

    private TopicAdapter topicAdapter;

    /**
     * Topic or category id read from the "id" extra; sent as the id parameter with every page
     * request.
     */
    private String id;

    /**
     * Read from the "type" extra with a default of 0; 0 selects the sub-topic endpoint, 3 the
     * picture endpoint, and any other value the by-category endpoint.
     */
    private int type;

    private String title;

    /**
     * One-based number of the page last requested; the scroll listener pre-increments it before a
     * request, and the request callbacks decrement it when the page is not delivered, so it falls
     * back to the last page actually loaded.
     */
    private int pageIndex = 1;

    /**
     * Set by initTopicList to false once a page returns fewer records than the server's pagesize,
     * which stops further scroll-triggered requests.
     */
    private boolean hasMore = true;

    /* 是否正在加载数据 */
    private boolean isLoading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: initView reads the extras and finds topicList, init then uses id and
        // attaches the adapter to that list, and initEvent installs listeners on the same list.
        super.onCreate(savedInstanceState);
        initView();
        init();
        initEvent();
    }

    private void initView() {
        setContentView(R.layout.activity_topic);
        Intent intent = getIntent();
        id = intent.getStringExtra("id");
        title = intent.getStringExtra("title");
        type = intent.getIntExtra("type", 0);
        initTitleBar();
        topicList = (ListView) findViewById(R.id.topicList);
    }

    private void initTitleBar() {
        ImageView ivLeft = (ImageView) findViewById(R.id.ivLeft);
        ivLeft.setImageResource(R.drawable.ic_title_back);
        ivLeft.setOnClickListener(this);
        ImageView ivRight = (ImageView) findViewById(R.id.ivRight);
        ivRight.setVisibility(View.GONE);
        TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTitle.setText(title);
    }

    private void init() {
        // topicData is created here and handed to the adapter, so the rows initTopicList adds to
        // it are the rows the list shows.
        topicData = new ArrayList<>();
        requestOnlineData(id, pageIndex);
        topicAdapter = new TopicAdapter(this, topicData, loveClickListener);
        topicList.setAdapter(topicAdapter);
    }

    private void initEvent() {
        topicList.setOnItemClickListener(this);
        topicList.setOnScrollListener(listScrollListener);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ivLeft:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
        // The click position indexes topicData directly, so it only matches while topicList has no
        // header views.
        String topicId = topicData.get(index).getTopicId();
        Intent intent = new Intent();
        intent.setClass(this, DetailActivity.class);
        intent.putExtra("id", topicId);
        startActivity(intent);
        // After opening DetailActivity with the topic id, the click is logged as an analytics
        // event at location "7".
        EventBean event = new EventBean();
        event.setLocation("7");
        AnalyticsUtil.ClickEvent(view.getContext(), event);
    }

    /**
     * Requests the next page when the last row is on screen while the list is being scrolled;
     * scrollState starts at 0, which is SCROLL_STATE_IDLE, so onScroll calls made during layout
     * before any touch load nothing.
     */
    private AbsListView.OnScrollListener listScrollListener = new AbsListView.OnScrollListener() {

        int scrollState;

        @Override
        public void onScrollStateChanged(AbsListView absListView, int state) {
            this.scrollState = state;
        }

        @Override
        public void onScroll(AbsListView absListView, int first, int visibleCount, int totalCount) {
            if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                // Example: first 5 with visibleCount 6 and totalCount 11 means row 10, the last
                // one, is visible.
                if (first + visibleCount == totalCount) {
                    // onScroll fires many times per fling, so isLoading keeps a second request for
                    // the same page from going out while one is pending.
                    if (!isLoading && hasMore) {
                        requestOnlineData(id, ++pageIndex);
                    }
                }
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A result code of 1 replays the heart tap that was held back for login, using the view
        // saved in clickView; the request code is not checked.
        if (resultCode == 1) updateLoveStatus(clickView);
    }

    /**
     * 爱心点击后布局变更
     */
    private View clickView;

    /**
     * Given to TopicAdapter for the heart views; updateLoveStatus expects the clicked view to be a
     * TextView whose tag holds the row index.
     */
    private View.OnClickListener loveClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            clickView = view;
            MyInfoBean myInfo = MyInfoBean.getInstance();
            /* 已登录状态 */
            if (myInfo.isLogin()) {
                updateLoveStatus(view);
            } else {
                /* 未登录 */
                Intent intent = new Intent();
                intent.setClass(TopicListActivity.this, LoginActivity.class);
                startActivityForResult(intent, 1);
            }
        }
    };

    /**
     * Flips collect and moves the count by one in both the model and the tapped view before the
     * server answers, then passes the state from before the tap to submitLoveNum. Example: an
     * uncollected topic with 4 loves shows 5 with the selected background, and the request goes
     * out with status 0.
     */
    private void updateLoveStatus(View view) {
        final TextView tvLoveNum = (TextView) view;
        // The tag is converted to text and parsed, so it must hold the row index; a non-numeric
        // tag throws NumberFormatException.
        final int index = Integer.valueOf(tvLoveNum.getTag().toString());
        final boolean isCollect = topicData.get(index).isCollect();
        // 点赞
        if (!isCollect) {
            int loveNum = topicData.get(index).getLoveNum() + 1;
            topicData.get(index).setCollect(true);
            topicData.get(index).setLoveNum(loveNum);
            tvLoveNum.setText(String.valueOf(loveNum));
            tvLoveNum.setBackgroundResource(R.drawable.bg_love_selected);
        } else {
            int loveNum = topicData.get(index).getLoveNum() - 1;
            topicData.get(index).setCollect(false);
            topicData.get(index).setLoveNum(loveNum);
            tvLoveNum.setText(String.valueOf(loveNum));
            tvLoveNum.setBackgroundResource(R.drawable.bg_love_normal);
        }
        final String topicId = topicData.get(index).getTopicId();
        submitLoveNum(topicId, index, isCollect);
    }

    /**
     * isCollect is the state before the tap: true sends status 1 to cancel, false sends status 0
     * to collect. HttpRequest.pack turns the parameters into a key and a p value, which are the
     * only two form fields posted.
     */
    private void submitLoveNum(String topicId, final int index, final boolean isCollect) {
        HttpParamsBean httpParams = new HttpParamsBean();
        httpParams.setId(topicId);
        if (isCollect) {
            httpParams.setStatus(1);// 取消
        } else {
            httpParams.setStatus(0);// 点赞
        }
        HttpRequest httpRequest = new HttpRequest();
        httpParams = httpRequest.pack(this, httpParams);

        RequestParams params = new RequestParams();
        params.put("key", httpParams.getKey());
        params.put("p", httpParams.getValue());

        String topic = "topic/storetopic.do";
        HttpRequest.post("http://www.topicball.example/", "service_ball/ball/", topic, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                JSONObject jsonObject = new HttpResult().decode(response);
                int code = jsonObject.optInt("code");
                // Code 0 means the change was saved; updateLoveStatus already set collect to
                // !isCollect, so the model keeps the new state.
                if (code == 0) {
                    topicData.get(index).setCollect(!isCollect);
                } else {
                    // Any other code puts back the values from before the tap.
                    undoLove(index, isCollect);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                super.onFailure(statusCode, headers, throwable, response);
                undoLove(index, isCollect);
            }
        });
    }

    /**
     * 服务器没有保存点赞：恢复点击前的状态和数量
     */
    private void undoLove(int index, boolean isCollect) {
        // Example: a collected topic at 5 that was tapped dropped to 4; with isCollect true this
        // sets collect again and adds 1, back to 5. notifyDataSetChanged redraws the row because
        // the tapped view was edited directly, not through the adapter.
        TopicBean bean = topicData.get(index);
        bean.setCollect(isCollect);
        bean.setLoveNum(bean.getLoveNum() + (isCollect ? 1 : -1));
        topicAdapter.notifyDataSetChanged();
    }

    private void initTopicList(int recordCount, JSONArray jsonArray) {
        // Only page 1 clears existing rows; later pages are appended.
        if (pageIndex == 1) {
            topicData.clear();
        }
        if (jsonArray != null) {
            int count = jsonArray.length();
            // With pagesize 10, a page of 10 rows keeps loading enabled and a page of 7 ends it. A
            // null array leaves both hasMore and the list unchanged.
            if (count < recordCount) hasMore = false;
            else hasMore = true;
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.optJSONObject(i);
                // The opt getters yield an empty string or 0 for missing fields, so a row without
                // "collect" shows as not collected and one without "lovenum" shows 0.
                String bg = jsonObject.optString("cover");
                String title = jsonObject.optString("info");
                int loveNum = jsonObject.optInt("lovenum");
                int isLove = jsonObject.optInt("collect");
                String topicId = jsonObject.optString("topicid");
                boolean collect = (isLove == 1);
                TopicBean bean = new TopicBean();
                bean.setTopicId(topicId);
                bean.setCover(bg);
                bean.setTitle(title);
                bean.setLoveNum(loveNum);
                bean.setCollect(collect);
                topicData.add(bean);
            }
            // Update UI.
            topicAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The pageIndex parameter shadows the field, which is why the callbacks write
     * TopicListActivity.this.pageIndex.
     */
    private void requestOnlineData(final String id, int pageIndex) {
        /* 加载数据 */
        HttpParamsBean httpParams = new HttpParamsBean();
        httpParams.setId(id);
        httpParams.setPageno(String.valueOf(pageIndex));
        HttpRequest httpRequest = new HttpRequest();
        httpParams = httpRequest.pack(this, httpParams);

        RequestParams params = new RequestParams();
        params.put("key", httpParams.getKey());
        params.put("p", httpParams.getValue());

        String site;
        if (type == 0) {
            site = "topic/getsubtopic.do";
        } else {
            if (type == 3) {
                site = "topic/getpictopic.do";
            } else {
                site = "topic/gettopicbycate.do";
            }
        }
        // 调试用
        HttpRequest.printUrl("http://www.topicball.example/", "service_ball/ball/", site, httpParams.getKey(), httpParams.getValue());
        // Set just before posting; both callbacks clear it again so the next page can be
        // requested.
        isLoading = true;
        HttpRequest.post("http://www.topicball.example/", "service_ball/ball/", site, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                HttpResult httpResult = new HttpResult();
                JSONObject jsonObject = httpResult.decode(response);
                // After HttpResult decodes the response, code 0 means the page was delivered under
                // "topic" with the page size under "pagesize".
                int code = jsonObject.optInt("code");
                if (code == 0) {
                    JSONArray jsonArray = jsonObject.optJSONArray("topic");
                    int recordCount = jsonObject.optInt("pagesize");
                    // Show topic list.
                    initTopicList(recordCount, jsonArray);
                } else {
                    // The page was refused: the next scroll asks for it again.
                    TopicListActivity.this.pageIndex--;
                }
                isLoading = false;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                // A network failure also rolls the page number back so a later scroll retries it.
                // The first page is requested without incrementing, so its failure leaves
                // pageIndex at 0 and the next scroll asks for page 1 again.
                TopicListActivity.this.pageIndex--;
                isLoading = false;
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // onPageEnd here pairs with onPageStart in onResume under the same page name "topic_list".
        MobclickAgent.onPageEnd("topic_list");
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("topic_list");
        MobclickAgent.onResume(this);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with CalligraphyContextWrapper so the views this activity
        // inflates pick up that library's font settings.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
