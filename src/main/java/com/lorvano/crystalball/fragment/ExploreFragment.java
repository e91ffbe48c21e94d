/*
 * Explore screen that inflates its layout once and then posts one request for its content. When
 * the decoded reply has code 0, the reply fills up to twelve category labels, a top banner and two
 * side banners. Each banner view carries an Ad tag, and a click reads that tag to decide where to
 * navigate. Category clicks and banner clicks that open an activity are also sent to analytics
 * with location "2", and page start and end are reported to MobclickAgent on resume and pause.
 */
package com.lorvano.crystalball.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.lorvano.crystalball.R;
import com.lorvano.crystalball.activity.DetailActivity;
import com.lorvano.crystalball.activity.SearchActivity;
import com.lorvano.crystalball.activity.TopicListActivity;
import com.lorvano.crystalball.bean.Ad;
import com.lorvano.crystalball.bean.EventBean;
import com.lorvano.crystalball.bean.HttpParamsBean;
import com.lorvano.crystalball.util.AnalyticsUtil;
import com.lorvano.crystalball.util.HttpRequest;
import com.lorvano.crystalball.util.HttpResult;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class ExploreFragment extends Fragment implements OnClickListener {

    /**
     * Kept across onCreateView calls, so inflation, the network request and listener wiring happen
     * once per fragment instance.
     */
    private View rootView;
    private ImageView ivTop, ivAdLeft, ivAdRight;
    private TextView tvSearch;
    /**
     * Twelve fixed label IDs; this sets the most categories the screen can show.
     */
    private int[] tvIds = new int[]{R.id.tvCategory0, R.id.tvCategory1,
            R.id.tvCategory2, R.id.tvCategory3, R.id.tvCategory4,
            R.id.tvCategory5, R.id.tvCategory6, R.id.tvCategory7,
            R.id.tvCategory8, R.id.tvCategory9, R.id.tvCategory10,
            R.id.tvCategory11};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Only the first call builds the view. Later calls reuse it, and it is first detached from
        // its old parent, because a View can have only one parent and adding it again would throw
        // IllegalStateException.
        if (rootView == null) {
            rootView = inflater
                    .inflate(R.layout.fragment_explore, null);
            initView();
            // initView must run before init and initEvent, since both use the view fields it
            // assigns; the request in init is asynchronous, so the views exist when its reply
            // arrives.
            init();
            initEvent();
        } else {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }

        return rootView;
    }

    private void initView() {
        ivTop = (ImageView) rootView.findViewById(R.id.ivTop);
        ivAdLeft = (ImageView) rootView.findViewById(R.id.ivAdLeft);
        ivAdRight = (ImageView) rootView.findViewById(R.id.ivAdRight);
        tvSearch = (TextView) rootView.findViewById(R.id.tvSearch);
    }

    private void init() {
        requestOnLineData();
        // Placeholders that stay until initTabs loads the server images, or for good if the
        // request fails.
        ivAdLeft.setImageResource(R.drawable.bg_export_ad_default);
        ivAdRight.setImageResource(R.drawable.bg_export_ad_default);
    }

    /**
     * 初始化类目
     *
     * @param jsonArray
     */
    private void initCategory(JSONArray jsonArray) {
        // Two parallel lists kept index-aligned, so index i gives both the name and the id of one
        // category.
        ArrayList<String> categoryIds = new ArrayList<String>();
        ArrayList<String> categoryNames = new ArrayList<String>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.optJSONObject(i);
            String categoryId = jsonObject
                    .optString("categoryid");
            String categoryName = jsonObject.optString("name");
            categoryIds.add(categoryId);
            categoryNames.add(categoryName);
        }
        // 只填充布局中已有的类目视图
        for (int i = 0; i < categoryNames.size() && i < tvIds.length; i++) {
            TextView textView = (TextView) rootView
                    .findViewById(tvIds[i]);
            textView.setText(categoryNames.get(i));
            // The id rides on the view's tag, so the click handler can recover it from the clicked
            // view alone.
            textView.setTag(categoryIds.get(i));
            textView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    TextView textView = (TextView) view;
                    String id = textView.getTag().toString();
                    Intent intent = new Intent(getActivity(),
                            TopicListActivity.class);
                    intent.putExtra("id", id);
                    intent.putExtra("title", textView.getText());
                    // Type 1 goes with a category id here, while adClickEvent passes type 3 with a
                    // subject id to the same activity.
                    intent.putExtra("type", 1);
                    startActivity(intent);

                    EventBean eventBean = new EventBean();
                    eventBean.setCategoryId(id);
                    eventBean.setLocation("2");
                    AnalyticsUtil.ClickEvent(view.getContext(), eventBean);

                }
            });
        }

    }

    /**
     * 初始化顶部广告位
     *
     * @param jsonObject
     */
    private void initTop(JSONObject jsonObject) {
        // optString gives an empty string and optInt gives 0 for missing keys, so a top entry
        // without "action" gets action 0, which no branch of adClickEvent handles, and its click
        // does nothing.
        String topUrl = jsonObject.optString("path");
        String website = jsonObject.optString("website");
        String topicid = jsonObject.optString("topicid");
        String subjectid = jsonObject.optString("subjectid");
        String title = jsonObject.optString("title");
        int action = jsonObject.optInt("action");

        Ad adTop = new Ad();
        adTop.setAction(action);
        adTop.setWebsite(website);
        adTop.setTopicId(topicid);
        adTop.setSubjectId(subjectid);
        adTop.setTitle(title);
        // adClickEvent reads this tag; the image loads asynchronously, so the tag is set before
        // the picture appears.
        ivTop.setTag(adTop);

        ImageLoader imageLoader = ImageLoader.getInstance();
        imageLoader.displayImage(topUrl, ivTop);

    }

    /**
     * 初始化两个广告位
     *
     * @param jsonArray
     */
    private void initTabs(JSONArray jsonArray) {
        ImageLoader imageLoader = ImageLoader.getInstance();
        // Only indexes 0 and 1 are read, for the left and right slots; any further entries are
        // ignored.
        JSONObject leftJsonObject = jsonArray.optJSONObject(0);
        String leftImage = leftJsonObject.optString("path");
        imageLoader.displayImage(leftImage, ivAdLeft);
        String leftWebsite = leftJsonObject.optString("website");
        String leftTopicid = leftJsonObject.optString("topicid");
        String leftSubjectid = leftJsonObject.optString("subjectid");
        String leftTitle = leftJsonObject.optString("title");
        int leftAction = leftJsonObject.optInt("action");
        Ad ad = new Ad();
        ad.setAction(leftAction);
        ad.setWebsite(leftWebsite);
        ad.setTopicId(leftTopicid);
        ad.setSubjectId(leftSubjectid);
        ad.setTitle(leftTitle);
        // Same Ad tagging as initTop, read back by adClickEvent when the left banner is clicked.
        ivAdLeft.setTag(ad);

        Ad rightAd = new Ad();
        JSONObject rightJsonObject = jsonArray.optJSONObject(1);
        String rightImage = rightJsonObject.optString("path");
        String rightWebsite = rightJsonObject.optString("website");
        String rightTopicid = rightJsonObject.optString("topicid");
        String rightSubjectid = rightJsonObject.optString("subjectid");
        String rightTitle = rightJsonObject.optString("title");
        int rightAction = rightJsonObject.optInt("action");
        rightAd.setAction(rightAction);
        rightAd.setWebsite(rightWebsite);
        rightAd.setTopicId(rightTopicid);
        rightAd.setSubjectId(rightSubjectid);
        rightAd.setTitle(rightTitle);
        ivAdRight.setTag(rightAd);

        imageLoader.displayImage(rightImage, ivAdRight);

    }

    private void initEvent() {
        // The fragment itself is the listener for all four views, and onClick dispatches on the
        // view ID.
        tvSearch.setOnClickListener(this);
        ivTop.setOnClickListener(this);
        ivAdLeft.setOnClickListener(this);
        ivAdRight.setOnClickListener(this);
    }

    private void adClickEvent(View view) {
        Intent intent = new Intent();
        // The tag stays null until the reply arrives, so a click on a placeholder banner does
        // nothing.
        Ad ad = (Ad) view.getTag();
        if (ad != null) {
            int action = ad.getAction();
            // Action codes: 3 opens the website with ACTION_VIEW, 1 opens a subject list, 2 opens
            // a detail page; any other value ignores the click.
            if (action == 3) {
                String website = ad.getWebsite();
                intent.setAction(Intent.ACTION_VIEW);
                Uri content_url = Uri.parse(website);
                intent.setData(content_url);
                startActivity(intent);
            } else if (action == 1) {
                String subjectid = ad.getSubjectid();
                String title = ad.getTitle();
                intent.setClass(getActivity(), TopicListActivity.class);
                intent.putExtra("title", title);
                intent.putExtra("type", 3);
                intent.putExtra("id", subjectid);
                startActivity(intent);

                EventBean eventBean = new EventBean();
                // The subject id is logged in the picture-id field, as the topic id is in the
                // action 2 branch.
                eventBean.setPictureId(subjectid);
                eventBean.setLocation("2");
                AnalyticsUtil.ClickEvent(view.getContext(), eventBean);

            } else if (action == 2) {
                String topicId = ad.getTopicId();
                intent.setClass(getActivity(), DetailActivity.class);
                intent.putExtra("id", topicId);
                // Type 2 goes with a topic id for the detail page.
                intent.putExtra("type", 2);
                startActivity(intent);

                EventBean eventBean = new EventBean();
                eventBean.setPictureId(topicId);
                eventBean.setLocation("2");
                AnalyticsUtil.ClickEvent(view.getContext(), eventBean);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvSearch:
                Intent intent = new Intent(getActivity(), SearchActivity.class);
                startActivity(intent);

                break;
            // All three banners share one handler; the Ad in each view's tag decides the action.
            case R.id.ivTop:
            case R.id.ivAdLeft:
            case R.id.ivAdRight:
                adClickEvent(v);
                break;

            default:
                break;
        }

    }

    private void requestOnLineData() {
        HttpParamsBean clientMessage = new HttpParamsBean();
        HttpRequest httpRequest = new HttpRequest();
        // pack fills the bean with a key and a payload, sent as the "key" and "p" form fields.
        clientMessage = httpRequest.pack(getActivity(), clientMessage);
        RequestParams params = new RequestParams();
        params.put("key", clientMessage.getKey());
        params.put("p", clientMessage.getValue());

        // The host, service prefix and endpoint are passed separately to HttpRequest.post, and the
        // reply is handled as JSON.
        HttpRequest.post("http://www.sample-host.example/", "service_ball/ball/",
                "find/getfind.do", params, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        // The raw reply is decoded by HttpResult first; only code 0 updates the
                        // views, and any other code leaves the placeholders as they are.
                        JSONObject result = new HttpResult().decode(response);
                        int code = result.optInt("code");

                        if (code == 0) {
                            JSONArray jsonArray = result
                                    .optJSONArray("category");
                            // Categories, top banner and side banners are filled in that order
                            // from one decoded reply.
                            initCategory(jsonArray);

                            JSONObject topJsonObject = result
                                    .optJSONObject("top");
                            initTop(topJsonObject);

                            JSONArray tabArray = result.optJSONArray("tab");
                            initTabs(tabArray);

                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable, JSONObject errorResponse) {
                        // Failure only defers to the base handler, so the screen keeps its default
                        // images and layout text.
                        super.onFailure(statusCode, headers, throwable,
                                errorResponse);
                    }

                });

    }

    @Override
    public void onPause() {
        super.onPause();
        // The page name "export" must match the one given to onPageStart, so start and end pair up
        // as one page visit.
        MobclickAgent.onPageEnd("export");
        MobclickAgent.onPause(getActivity());

    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with onPause, so each visible period of the page is timed.
        MobclickAgent.onPageStart("export");
        MobclickAgent.onResume(getActivity());
    }

}
