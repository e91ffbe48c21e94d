/*
 * Robolectric tests that drive MainActivity's fragments against the BallServer that AppTest
 * starts, checking both the screens and what the server recorded. Most tests reach a fragment
 * through shown(), which builds MainActivity once per test and waits for the fragment's view. They
 * then fling lists, feed touch events or click views, and check which activity was started next
 * and which requests, loves and click events the server holds. Two clocks are in play: idle()
 * advances the main looper's virtual time to run delayed messages, while waitFor() polls in real
 * time for work finished off the main thread. The last test calls HttpRequest directly to compare
 * the server's replies.
 */
package com.lorvano.crystalball;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonPrimitive;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.lorvano.crystalball.activity.DetailActivity;
import com.lorvano.crystalball.activity.LoginActivity;
import com.lorvano.crystalball.activity.MainActivity;
import com.lorvano.crystalball.activity.ProductShowActivity;
import com.lorvano.crystalball.activity.SearchActivity;
import com.lorvano.crystalball.activity.ShareActivity;
import com.lorvano.crystalball.activity.SignActivity;
import com.lorvano.crystalball.activity.TopicListActivity;
import com.lorvano.crystalball.bean.HttpParamsBean;
import com.lorvano.crystalball.fragment.ExploreFragment;
import com.lorvano.crystalball.fragment.HotFragment;
import com.lorvano.crystalball.fragment.TopicFragment;
import com.lorvano.crystalball.ui.ImageIndicatorView;
import com.lorvano.crystalball.util.HttpRequest;
import com.lorvano.crystalball.util.HttpResult;

import org.apache.http.Header;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The hot feed, the topic tab, the title bar and Explore. */
public class FeedTest extends AppTest {

    /**
     * Set by shown() on its first call, or by a test that must switch tabs before any fragment is
     * looked up; JUnit makes a new instance per test, so it starts each test as null.
     */
    private MainActivity main;

    /** Opens the main window and returns its fragment of the type once its view is made. */
    private <T extends Fragment> T shown(Class<T> type) {
        if (main == null) main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A one-element array lets the lambda below store the fragment it matched, since a lambda
        // can only capture effectively final locals.
        Fragment[] found = new Fragment[1];
        // Waits for the fragment to be added and for its view to exist, because getView() stays
        // null until the fragment has created it.
        waitFor(() -> (found[0] = main.getSupportFragmentManager().getFragments().stream()
                .filter(type::isInstance).findFirst().orElse(null)) != null && found[0].getView() != null);
        return type.cast(found[0]);
    }

    private static void idle(long ms) {
        // Advances the looper's clock by ms and runs what falls due, so timed work such as the
        // banner's page changes happens without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Flings the list as far as it goes and lets the fling settle. */
    private static void fling(ListView list, int velocity) {
        list.fling(velocity);
        // One virtual second lets the fling's scroll animation run to its end before the caller
        // looks at the list.
        idle(1000);
    }

    /** The list row of item {@code index}, scrolled into view. */
    private static View row(ListView list, int index) {
        // setSelection takes an adapter position, which counts header views; getChildAt takes an
        // index among visible rows, hence the subtraction. With one header, item 1 is position 2,
        // and if position 2 is the first visible row, it is child 0.
        int position = index + list.getHeaderViewsCount();
        list.setSelection(position);
        idle(20);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** The hot feed's list once page 1 is in. */
    private ListView hotList() {
        ListView list = ((PullToRefreshListView) shown(HotFragment.class).getView()
                .findViewById(R.id.refreshListView)).getRefreshableView();
        // Ten is the size of the first page, as hotFeedFillsRefreshesAndPages asserts.
        waitFor(() -> ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount() == 10);
        return list;
    }

    private List<String> asked(String site) {
        // Matching by prefix keeps the query string in the result, so "goods/goodslist.do" returns
        // entries such as "goods/goodslist.do?pageno=2".
        return server.asked().stream().filter(s -> s.startsWith(site)).collect(Collectors.toList());
    }

    private static int loveIcon(View row) {
        TextView icon = row.findViewById(R.id.ivLove);
        // Index 0 of the compound drawables is the left icon; the shadow reports the drawable
        // resource it was created from, which the tests compare with R.drawable ids.
        return shadowOf(icon.getCompoundDrawables()[0]).getCreatedFromResId();
    }

    @Test
    public void hotFeedFillsRefreshesAndPages() {
        View root = shown(HotFragment.class).getView();
        PullToRefreshListView ptr = root.findViewById(R.id.refreshListView);
        ListView list = ptr.getRefreshableView();
        ListAdapter products = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        waitFor(() -> products.getCount() == 10);
        ImageIndicatorView top = root.findViewById(R.id.topView);
        assertEquals(3, top.getTotalCount());
        assertEquals(3, ((ViewGroup) root.findViewById(R.id.subjectView)).getChildCount());
        // Three virtual seconds after loading, the banner has moved on from page 0 to page 1.
        idle(3000);
        assertEquals(1, top.getCurrentIndex());

        fling(list, 100000);
        // Reaching the end loads the second page, growing the list from 10 to 17 items.
        waitFor(() -> products.getCount() == 17);
        // Flinging again after the list has grown reaches the new end, which is where the
        // back-to-top button is expected to show.
        fling(list, 100000);
        View ivTop = root.findViewById(R.id.ivTop);
        assertEquals(View.VISIBLE, ivTop.getVisibility());
        ivTop.performClick();
        idle(20);
        assertEquals(View.GONE, ivTop.getVisibility());
        // A header row being first visible shows that the back-to-top tap scrolled the list to its
        // very top.
        assertTrue(list.getFirstVisiblePosition() < list.getHeaderViewsCount());
        // a finger pulls the list down from the top and lets go
        long t = SystemClock.uptimeMillis();
        ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 10; y <= 1010; y += 50) {
            ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 1010, 0));
        // The refresh replaces the loaded pages with page 1 alone, so the count falls from 17 back
        // to 10.
        waitFor(() -> products.getCount() == 10);
        // One main/index.do request for the first load and one for the pull to refresh.
        assertEquals(2, asked("main/index.do").size());
        // Only page 2 goes through goods/goodslist.do, once, even though the list was flung to its
        // end twice.
        assertEquals(Collections.singletonList("goods/goodslist.do?pageno=2"), asked("goods/goodslist.do"));
    }

    @Test
    public void hotFeedAsksForEachPageOnceAndAgainAfterAFailure() {
        ListView list = hotList();
        PullToRefreshListView ptr = shown(HotFragment.class).getView().findViewById(R.id.refreshListView);
        ListAdapter products = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        // Offline, the page request goes to a closed port, so the server never sees it and only
        // the handled failure is counted.
        offline();
        // the list stops at its end twice before page 2 is in
        ptr.onScroll(list, list.getCount() - 3, 3, list.getCount());
        ptr.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        ptr.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // Exactly one failure shows that the second idle state sent no request of its own.
        waitFor(() -> failures() == 1);
        // Lets any late reply or failure be handled before going online, so it cannot be mistaken
        // for the retry.
        pause();
        online();
        ptr.onScroll(list, list.getCount() - 3, 3, list.getCount());
        ptr.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        waitFor(() -> products.getCount() == 17);
        // The server logs only the retry, since the failed request never reached it.
        assertEquals(Collections.singletonList("goods/goodslist.do?pageno=2"), asked("goods/goodslist.do"));
    }

    @Test
    public void loveNeedsLoginThenTogglesOnTheServer() {
        ListView list = hotList();
        // AppTest dropped MyInfoBean before the test, so this tap is made while logged out.
        View first = row(list, 0);
        first.findViewById(R.id.loveView).performClick();
        Intent login = started(main, LoginActivity.class);
        // Tapping while logged out opens LoginActivity and leaves the server's count at 11.
        assertEquals(11, server.product("1").get("lovenum").getAsInt());

        login("1", "13800000001");
        // Delivers result code 1 for the login intent to MainActivity; the asserts that follow
        // expect the pending love to have been applied.
        shadowOf(main).receiveResult(login, 1, new Intent());
        // Icon and count change on screen at once, while the server's count only catches up later,
        // hence the waitFor after them.
        assertEquals(R.drawable.ic_love_small_selected, loveIcon(first));
        assertEquals("（12）", ((TextView) first.findViewById(R.id.tvLove)).getText().toString());
        waitFor(() -> server.product("1").get("lovenum").getAsInt() == 12);
        assertTrue(server.user("1").getAsJsonArray("products").contains(new JsonPrimitive("1")));

        // A second tap toggles the love off, on screen and then on the server.
        first.findViewById(R.id.loveView).performClick();
        assertEquals(R.drawable.ic_love_small_normal, loveIcon(first));
        assertEquals("（11）", ((TextView) first.findViewById(R.id.tvLove)).getText().toString());
        waitFor(() -> server.product("1").get("lovenum").getAsInt() == 11);
        assertEquals(0, server.user("1").getAsJsonArray("products").size());
    }

    @Test
    public void feedTapsOpenTheirScreens() {
        ListView list = hotList();
        View root = shown(HotFragment.class).getView();
        ImageIndicatorView top = root.findViewById(R.id.topView);
        View subject = ((ViewGroup) root.findViewById(R.id.subjectView)).getChildAt(0);

        // The indicator's first child is its ViewPager.
        ViewPager pager = (ViewPager) top.getChildAt(0);
        Intent[] byAction = new Intent[3];
        for (int p = 0; p < 3; p++) {
            pager.setCurrentItem(p, false);
            shadowOf(Looper.getMainLooper()).idle();
            for (int i = 0; i < pager.getChildCount(); i++) {
                // Only the page whose left edge equals the pager's scroll offset is on screen, so
                // only that one is clicked.
                if (pager.getChildAt(i).getLeft() == pager.getScrollX()) pager.getChildAt(i).performClick();
            }
            // Each of the three pages starts a different kind of screen: a topic list, a product
            // detail and a web address opened with ACTION_VIEW.
            byAction[p] = shadowOf(main).getNextStartedActivity();
        }
        assertEquals(TopicListActivity.class.getName(), byAction[0].getComponent().getClassName());
        assertEquals(3, byAction[0].getIntExtra("type", 0));
        assertEquals("101", byAction[0].getStringExtra("id"));
        assertEquals(DetailActivity.class.getName(), byAction[1].getComponent().getClassName());
        assertEquals("1", byAction[1].getStringExtra("id"));
        assertEquals(Intent.ACTION_VIEW, byAction[2].getAction());
        assertEquals("http://m.appsite.example/indexball.html", byAction[2].getDataString());

        View second = row(list, 1);
        second.findViewById(R.id.ivImage).performClick();
        assertEquals("2", started(main, ProductShowActivity.class).getStringExtra("id"));
        second.findViewById(R.id.shareView).performClick();
        Intent share = started(main, ShareActivity.class);
        assertEquals(2, share.getIntExtra("type", 0));
        assertEquals("2", share.getStringExtra("id"));

        subject.performClick();
        Intent topics = started(main, TopicListActivity.class);
        assertEquals("1", topics.getStringExtra("id"));
        assertEquals("生活美学", topics.getStringExtra("title"));
    }

    @Test
    public void topicTabListsPagesLovesAndOpens() {
        View root = shown(TopicFragment.class).getView();
        ((ViewPager) main.findViewById(R.id.tabContent)).setCurrentItem(1);
        ListView list = root.findViewById(R.id.topicList);
        // Ten topics on page 1; 14 after page 2 arrives.
        waitFor(() -> list.getAdapter().getCount() == 10);

        fling(list, 100000);
        waitFor(() -> list.getAdapter().getCount() == 14);
        // The second fling reaches the new end and the third, with negative velocity, brings the
        // list back to the top before rows are picked.
        fling(list, 100000);
        fling(list, -100000);

        View second = row(list, 1);
        list.performItemClick(second, 1, 1);
        assertEquals("2", started(main, DetailActivity.class).getStringExtra("id"));

        // Logged out, tapping the love count opens LoginActivity; after login() the same tap loves
        // the topic.
        second.findViewById(R.id.tvLoveNum).performClick();
        started(main, LoginActivity.class);
        login("2", "13800000002");
        second.findViewById(R.id.tvLoveNum).performClick();
        // The count on screen changes before the server confirms it.
        assertEquals("23", ((TextView) second.findViewById(R.id.tvLoveNum)).getText().toString());
        waitFor(() -> server.topic("2").get("lovenum").getAsInt() == 23);
        assertTrue(server.user("2").getAsJsonArray("topics").contains(new JsonPrimitive("2")));
        // Each topic page was requested exactly once, in order.
        assertEquals(Arrays.asList("topic/gettopiclist.do?pageno=1", "topic/gettopiclist.do?pageno=2"),
                asked("topic/gettopiclist.do"));
    }

    @Test
    public void titleBarOpensSearchAndSign() {
        shown(HotFragment.class);
        main.findViewById(R.id.ivSearch).performClick();
        started(main, SearchActivity.class);
        main.findViewById(R.id.ivCalendar).performClick();
        started(main, SignActivity.class);
        // Each of the two taps posts one click event to the server.
        waitFor(() -> server.events().size() == 2);
        assertEquals(Arrays.asList("1", "4"), eventTypes());
    }

    @Test
    public void exploreFillsCategoriesAndAds() {
        // Built here rather than in shown() because the tab must be switched before
        // ExploreFragment is looked up.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((FragmentTabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        View root = shown(ExploreFragment.class).getView();
        TextView last = root.findViewById(R.id.tvCategory11);
        // The last category label being filled shows that the category reply has been applied to
        // all labels.
        waitFor(() -> "礼物".equals(last.getText().toString()));

        TextView fourth = root.findViewById(R.id.tvCategory3);
        assertEquals("服饰", fourth.getText().toString());
        fourth.performClick();
        Intent category = started(main, TopicListActivity.class);
        assertEquals(1, category.getIntExtra("type", 0));
        // The label at index 3 opens a topic list of type 1 with id "4".
        assertEquals("4", category.getStringExtra("id"));

        root.findViewById(R.id.ivTop).performClick();
        Intent top = started(main, TopicListActivity.class);
        assertEquals(3, top.getIntExtra("type", 0));
        assertEquals("1", top.getStringExtra("id"));
        root.findViewById(R.id.ivAdLeft).performClick();
        assertEquals("2", started(main, DetailActivity.class).getStringExtra("id"));
        root.findViewById(R.id.ivAdRight).performClick();
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://m.appsite.example/event.html", web.getDataString());

        root.findViewById(R.id.tvSearch).performClick();
        started(main, SearchActivity.class);
    }

    /**
     * Builds the key and p parameters with HttpRequest.pack, swapping in a fixed wrong key when
     * goodKey is false, posts them to site and returns the reply as decoded by HttpResult.
     */
    private JSONObject reply(String site, boolean goodKey) {
        HttpParamsBean bean = new HttpRequest().pack(main, new HttpParamsBean());
        RequestParams params = new RequestParams();
        params.put("key", goodKey ? bean.getKey() : "0123456789abcdef0123456789abcdef");
        params.put("p", bean.getValue());
        JSONObject[] got = new JSONObject[1];
        HttpRequest.post("http://www.api.example/", "service_ball/ball/", site, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                got[0] = new HttpResult().decode(response);
            }
        });
        // Only onSuccess fills got[0], so a failed request makes waitFor time out after 5 s.
        waitFor(() -> got[0] != null);
        return got[0];
    }

    @Test
    public void serverRejectsUnknownSiteAndWrongKey() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Code 0 marks an accepted request; an unknown site or a wrong key gets a non-zero code.
        assertEquals(0, reply("goods/goodslist.do", true).optInt("code"));
        assertNotEquals(0, reply("goods/nosuch.do", true).optInt("code"));
        JSONObject wrongKey = reply("goods/goodslist.do", false);
        assertNotEquals(0, wrongKey.optInt("code"));
        // A rejected key gets no product data back.
        assertFalse(wrongKey.has("product"));
    }
}
