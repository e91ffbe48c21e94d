/*
 * Exercises the topic list, the topic detail pager, the product screen and the item web page
 * against the local test server held in server. Each screen is opened with an intent carrying an
 * "id" string and a "type" int. Helpers wait until the screen has loaded, then settle the looper
 * so rows and pages are laid out before views are read. Love and collect taps are checked twice:
 * on screen, and in the server's user record and counters through loves(). When logged out, a tap
 * starts LoginActivity. A login result of 1 then resumes only the tapped action, while a cancelled
 * result changes nothing.
 */
package com.lorvano.crystalball;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonPrimitive;
import com.lorvano.crystalball.activity.DetailActivity;
import com.lorvano.crystalball.activity.LoginActivity;
import com.lorvano.crystalball.activity.ProductShowActivity;
import com.lorvano.crystalball.activity.ShareActivity;
import com.lorvano.crystalball.activity.TaobaoShowActivity;
import com.lorvano.crystalball.activity.TopicListActivity;
import com.lorvano.crystalball.bean.MyInfoBean;
import com.lorvano.crystalball.bean.TopicBean;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.wechat.moments.WechatMoments;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The topic list, the topic detail, the product screen and the item page. */
public class TopicProductTest extends AppTest {

    /**
     * Runs the main-looper tasks that fall due within the next 100 ms of virtual time, so posted
     * UI updates land before the asserts.
     */
    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * Builds an explicit intent by class name within the app's package. The meaning of "type" is
     * per screen: the list is opened with 0, 1 or 3; the detail with 1, or with 2 for a carousel
     * picture id.
     */
    private static Intent intent(Class<? extends Activity> type, String id, int kind) {
        return new Intent().setClassName("com.lorvano.crystalball", type.getName()).putExtra("id", id).putExtra("type", kind);
    }

    /**
     * Uses Robolectric's record of the resource a drawable was created from, so that backgrounds
     * and icons can be compared with R.drawable ids.
     */
    private static int resOf(Drawable d) {
        return shadowOf(d).getCreatedFromResId();
    }

    /**
     * True when the server's user record lists id, as a JSON string, in its "topics" or "products"
     * array.
     */
    private boolean loves(String uid, String kind, String id) {
        return server.user(uid).getAsJsonArray(kind).contains(new JsonPrimitive(id));
    }

    /**
     * Waits until the list holds size items, then settles so that row views exist for getChildAt.
     */
    private TopicListActivity topicList(int type, String id, int size) {
        TopicListActivity list = open(TopicListActivity.class, intent(TopicListActivity.class, id, type));
        ListView view = list.findViewById(R.id.topicList);
        waitFor(() -> view.getCount() == size);
        settle();
        return list;
    }

    /**
     * Reads every adapter item in order through getCount and getItemAtPosition, not only the rows
     * on screen.
     */
    private static List<String> topicIds(ListView view) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < view.getCount(); i++) ids.add(((TopicBean) view.getItemAtPosition(i)).getTopicId());
        return ids;
    }

    /**
     * getChildAt counts visible rows, so row must be on screen; the list is still scrolled to the
     * top here.
     */
    private static TextView rowLove(TopicListActivity list, int row) {
        return ((ListView) list.findViewById(R.id.topicList)).getChildAt(row).findViewById(R.id.tvLoveNum);
    }

    @Test
    public void topicListShowsEachKindAndOpensDetail() {
        // Type 0 with id 1 gives the first page of ten topics, type 3 with id 101 gives three, and
        // type 1 with id 2 gives two.
        ListView bySubject = topicList(0, "1", 10).findViewById(R.id.topicList);
        assertEquals(List.of("1", "2", "3", "4", "5", "6", "7", "8", "9", "10"), topicIds(bySubject));
        assertEquals(List.of("1", "2", "3"), topicIds(topicList(3, "101", 3).findViewById(R.id.topicList)));
        TopicListActivity byCategory = topicList(1, "2", 2);
        ListView view = byCategory.findViewById(R.id.topicList);
        assertEquals(List.of("1", "2"), topicIds(view));
        assertEquals("一杯好咖啡的清晨", ((TextView) view.getChildAt(0).findViewById(R.id.tvTitle)).getText().toString());

        // Clicking the second row must open the detail screen with that row's topic id, "2".
        view.performItemClick(view.getChildAt(1), 1, 1);
        assertEquals("2", started(byCategory, DetailActivity.class).getStringExtra("id"));
    }

    @Test
    public void topicListScrollLoadsPagesUntilAShortOne() {
        TopicListActivity list = topicList(0, "1", 10);
        ListView view = list.findViewById(R.id.topicList);
        // Scrolling to the end asks for page 2, which holds two topics, so the count becomes 12
        // and item 11 is topic 12.
        drag(view);
        waitFor(() -> view.getCount() == 12);
        assertEquals("12", ((TopicBean) view.getItemAtPosition(11)).getTopicId());
        drag(view);
        pause();
        assertEquals(12, view.getCount());
        // The asserts require page 2 to be asked for once and page 3 never: a page shorter than
        // ten ends the paging.
        assertEquals(1, Collections.frequency(server.asked(), "topic/getsubtopic.do?pageno=2"));
        assertFalse(server.asked().contains("topic/getsubtopic.do?pageno=3"));
    }

    @Test
    public void topicListAsksAgainForAPageThatFailed() {
        TopicListActivity list = topicList(0, "1", 10);
        ListView view = list.findViewById(R.id.topicList);
        // Even after a failed page request, the list reaches 12 rows, so the failed page is asked
        // for again.
        dragAgainAfterAFailure(view);
        waitFor(() -> view.getCount() == 12);
    }

    @Test
    public void topicListLoveFlipsAndTheServerKeepsIt() {
        login("1", "13800000001");
        TopicListActivity list = topicList(1, "2", 2);
        TextView love = rowLove(list, 0);
        // Topic 1 starts at 21 loves; the count and the background change at once, before the
        // server has answered, then the server records 22.
        love.performClick();
        assertEquals("22", love.getText().toString());
        assertEquals(R.drawable.bg_love_selected, resOf(love.getBackground()));
        waitFor(() -> loves("1", "topics", "1"));
        assertEquals(22, server.topic("1").get("lovenum").getAsInt());

        // A second tap undoes both on screen and on the server, back to 21.
        love.performClick();
        assertEquals("21", love.getText().toString());
        assertEquals(R.drawable.bg_love_normal, resOf(love.getBackground()));
        waitFor(() -> !loves("1", "topics", "1"));
        assertEquals(21, server.topic("1").get("lovenum").getAsInt());
    }

    @Test
    public void topicListLoveLoggedOutAsksLoginThenLoves() {
        TopicListActivity list = topicList(1, "2", 2);
        TextView love = rowLove(list, 1);
        love.performClick();
        Intent login = started(list, LoginActivity.class);
        // A cancelled login leaves row 1 (topic 2) unloved at 22.
        shadowOf(list).receiveResult(login, Activity.RESULT_CANCELED, null);
        assertEquals("22", love.getText().toString());

        love.performClick();
        login = started(list, LoginActivity.class);
        login("1", "13800000001");
        // Result code 1 counts as a completed login: the pending love runs, giving 23 on topic 2
        // and leaving topic 1 alone.
        shadowOf(list).receiveResult(login, 1, null);
        assertEquals("23", love.getText().toString());
        waitFor(() -> loves("1", "topics", "2"));
        assertFalse(loves("1", "topics", "1"));
    }

    /**
     * Waits until the pager holds pages pages; topic 1 has its cover plus three products, so it
     * has 4.
     */
    private DetailActivity detail(String id, int type, int pages) {
        DetailActivity detail = open(DetailActivity.class, intent(DetailActivity.class, id, type));
        ViewPager pager = detail.findViewById(R.id.pager);
        waitFor(() -> pager.getAdapter().getCount() == pages);
        settle();
        return detail;
    }

    /** Turns the topic detail to page n and returns that page. */
    private static View page(DetailActivity detail, int n) {
        // The pager keeps only pages near the current one as children, in no fixed order, so the
        // page is found by its tvIndex text. Children with no tvIndex, such as the cover, are
        // skipped, and the setCurrentItem call makes sure page n is attached.
        ViewPager pager = detail.findViewById(R.id.pager);
        pager.setCurrentItem(n, false);
        settle();
        for (int i = 0; i < pager.getChildCount(); i++) {
            TextView index = pager.getChildAt(i).findViewById(R.id.tvIndex);
            if (index != null && index.getText().toString().equals(String.valueOf(n))) return pager.getChildAt(i);
        }
        throw new AssertionError("no page " + n);
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void detailShowsCoverAndProductsAndOpensTheirScreens() {
        DetailActivity detail = detail("1", 1, 4);
        ViewPager pager = detail.findViewById(R.id.pager);
        // Right after loading, the current item is 0, so the first child is the cover.
        assertTrue(pager.getChildAt(0).findViewById(R.id.ivCoverTop) != null);
        String[][] products = {{"北欧陶瓷马克杯", "29.00"}, {"亚麻抱枕套", "39.00"}, {"黄铜书签", "49.00"}};
        for (int i = 0; i < 3; i++) {
            View page = page(detail, i + 1);
            assertEquals(products[i][0], text(page, R.id.tvTitle));
            assertEquals(products[i][1], text(page, R.id.tvPrice));
        }
        // Product 2 opens the item page with taoType 0, which the last test maps to the Taobao
        // item URL.
        page(detail, 2).findViewById(R.id.tvDetail).performClick();
        Intent item = started(detail, TaobaoShowActivity.class);
        assertEquals(4000000002L, item.getLongExtra("taoId", 0));
        assertEquals(0, item.getIntExtra("taoType", -1));

        // The share screen receives type 1 for a topic; the product screen sends 2.
        detail.findViewById(R.id.ivMore).performClick();
        Intent share = started(detail, ShareActivity.class);
        assertEquals(1, share.getIntExtra("type", 0));
        assertEquals("1", share.getStringExtra("id"));

        // by picture: the carousel picture 105 leads to topic 2 and its two products
        assertEquals("木质桌面收纳盒", text(page(detail("105", 2, 3), 1), R.id.tvTitle));
    }

    @Test
    public void detailCollectAndLoveFlipWhenLoggedIn() {
        login("1", "13800000001");
        DetailActivity detail = detail("1", 1, 4);
        ImageView collect = detail.findViewById(R.id.ivCollect);
        assertEquals(R.drawable.ic_title_love_normal, resOf(collect.getDrawable()));
        // The collect icon turns only after the server answers, hence the waitFor calls on its
        // drawable.
        collect.performClick();
        waitFor(() -> loves("1", "topics", "1"));
        waitFor(() -> resOf(collect.getDrawable()) == R.drawable.ic_title_love_selected);
        collect.performClick();
        waitFor(() -> resOf(collect.getDrawable()) == R.drawable.ic_title_love_normal);
        assertFalse(loves("1", "topics", "1"));

        TextView love = page(detail, 3).findViewById(R.id.tvLove);
        // The product love icon flips at once, while product 3's count goes 13 to 14 and back on
        // the server.
        love.performClick();
        assertEquals(R.drawable.ic_love_selected, resOf(love.getCompoundDrawables()[0]));
        waitFor(() -> loves("1", "products", "3"));
        assertEquals(14, server.product("3").get("lovenum").getAsInt());
        love.performClick();
        assertEquals(R.drawable.ic_love_normal, resOf(love.getCompoundDrawables()[0]));
        waitFor(() -> !loves("1", "products", "3"));
        assertEquals(13, server.product("3").get("lovenum").getAsInt());
    }

    @Test
    public void detailLoginGatesResumeTheTappedAction() {
        DetailActivity detail = detail("1", 1, 4);
        TextView love = page(detail, 2).findViewById(R.id.tvLove);
        love.performClick();
        Intent login = started(detail, LoginActivity.class);
        login("1", "13800000001");
        // After login, only the tapped love on product 2 runs; the topic must not be collected
        // too.
        shadowOf(detail).receiveResult(login, 1, null);
        assertEquals(R.drawable.ic_love_selected, resOf(love.getCompoundDrawables()[0]));
        waitFor(() -> loves("1", "products", "2"));
        settle();
        assertFalse(loves("1", "topics", "1"));

        // Logs out locally only, so the collect tap meets the login gate while the server keeps
        // the earlier love.
        MyInfoBean.getInstance().setLogin(false);
        detail.findViewById(R.id.ivCollect).performClick();
        login = started(detail, LoginActivity.class);
        login("1", "13800000001");
        shadowOf(detail).receiveResult(login, 1, null);
        waitFor(() -> loves("1", "topics", "1"));
        assertTrue(loves("1", "products", "2"));
    }

    @Test
    public void detailSharesToWeiboAndMomentsWithTheServersShareData() {
        // ShareSDK's platforms are static and outlive each test, so a new share is recognised by a
        // changed ShareParams reference.
        Platform.ShareParams weiboBefore = ShareSDK.getLastShare(SinaWeibo.NAME);
        Platform.ShareParams momentsBefore = ShareSDK.getLastShare(WechatMoments.NAME);
        DetailActivity detail = detail("2", 1, 3);
        // Image URLs in the share data point at the local test server on its port.
        String base = "http://127.0.0.1:" + server.getPort() + "/";

        detail.findViewById(R.id.ivWeibo).performClick();
        waitFor(() -> ShareSDK.getLastShare(SinaWeibo.NAME) != weiboBefore);
        Map<String, Object> weibo = ShareSDK.getLastShare(SinaWeibo.NAME).toMap();
        assertEquals("卧室里的柔软时光", weibo.get("text"));
        // Weibo gets the topic title as its text and the cover image as an absolute URL.
        assertEquals(base + "images/blue.png", weibo.get("imageUrl"));

        detail.findViewById(R.id.ivWechat).performClick();
        waitFor(() -> ShareSDK.getLastShare(WechatMoments.NAME) != momentsBefore);
        Map<String, Object> moments = ShareSDK.getLastShare(WechatMoments.NAME).toMap();
        // Moments gets the title, the web page URL from the server's share data, and the same
        // image.
        assertEquals("卧室里的柔软时光", moments.get("title"));
        assertEquals("http://m.appsite.example/topic.html?id=2", moments.get("url"));
        assertEquals(base + "images/blue.png", moments.get("imageUrl"));
    }

    private ProductShowActivity product(String id) {
        ProductShowActivity show = open(ProductShowActivity.class, intent(ProductShowActivity.class, id, 0));
        // A love count other than "0" is taken as the sign that the product data has arrived.
        waitFor(() -> !text(show.getWindow().getDecorView(), R.id.tvLove).equals("0"));
        settle();
        return show;
    }

    @Test
    public void productShowsDetailImagesAndOpensShareAndItemPage() {
        ProductShowActivity show = product("1");
        View root = show.getWindow().getDecorView();
        assertEquals("北欧陶瓷马克杯", text(root, R.id.tvTitle));
        assertEquals("手工釉色，一杯一色。", text(root, R.id.tvContent));
        assertEquals("29.00", text(root, R.id.tvPrice));
        assertEquals("11", text(root, R.id.tvLove));
        ViewPager images = show.findViewById(R.id.pageturningScrollViewPager);
        assertEquals(3, images.getAdapter().getCount());
        // The index shows position + 1 over the count, so item 2 reads "3/3".
        assertEquals("1/3", text(root, R.id.tvImageIndex));
        images.setCurrentItem(2, false);
        settle();
        assertEquals("3/3", text(root, R.id.tvImageIndex));
        images.setCurrentItem(1, false);
        settle();
        assertEquals("2/3", text(root, R.id.tvImageIndex));

        show.findViewById(R.id.ivRight).performClick();
        Intent share = started(show, ShareActivity.class);
        assertEquals(2, share.getIntExtra("type", 0));
        assertEquals("1", share.getStringExtra("id"));

        show.findViewById(R.id.tvDetail).performClick();
        Intent item = started(show, TaobaoShowActivity.class);
        assertEquals(4000000001L, item.getLongExtra("taoId", 0));
        assertEquals(1, item.getIntExtra("taoType", -1));
    }

    @Test
    public void productDetailBeforeTheProductLoadsOpensNothing() {
        offline();
        // With offline() called first, the product never loads, and tapping the detail button must
        // start nothing.
        ProductShowActivity show = open(ProductShowActivity.class, intent(ProductShowActivity.class, "1", 0));
        settle();
        show.findViewById(R.id.tvDetail).performClick();
        assertNull(shadowOf(show).getNextStartedActivity());
    }

    @Test
    public void productLoveCountsOneEachWayAndAsksLoginWhenLoggedOut() {
        ProductShowActivity show = product("4");
        TextView love = show.findViewById(R.id.tvLove);
        // Product 4 starts at 14 loves; after the login gate the count waits for the server and
        // becomes 15, and the next tap brings it back to 14.
        love.performClick();
        Intent login = started(show, LoginActivity.class);
        login("1", "13800000001");
        shadowOf(show).receiveResult(login, 1, null);
        waitFor(() -> love.getText().toString().equals("15"));
        assertTrue(loves("1", "products", "4"));
        assertEquals(15, server.product("4").get("lovenum").getAsInt());

        love.performClick();
        waitFor(() -> love.getText().toString().equals("14"));
        assertFalse(loves("1", "products", "4"));
        assertEquals(14, server.product("4").get("lovenum").getAsInt());
    }

    @Test
    public void taobaoShowLoadsTheItemPageOfItsShop() {
        // A plain Activity serves as the launcher, so showTaoke's intent can be read back with
        // started.
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        TaobaoShowActivity.showTaoke(from, 4000000001L, 1);
        TaobaoShowActivity tmall = open(TaobaoShowActivity.class, started(from, TaobaoShowActivity.class));
        // taoType 1 loads the Tmall detail URL with the id appended, and 0 loads the Taobao item
        // URL.
        assertEquals("https://detail.tmall.com/item.htm?id=4000000001",
                shadowOf((WebView) tmall.findViewById(R.id.webView)).getLastLoadedUrl());
        TaobaoShowActivity.showTaoke(from, 4000000002L, 0);
        TaobaoShowActivity taobao = open(TaobaoShowActivity.class, started(from, TaobaoShowActivity.class));
        assertEquals("https://item.taobao.com/item.htm?id=4000000002",
                shadowOf((WebView) taobao.findViewById(R.id.webView)).getLastLoadedUrl());
    }
}
