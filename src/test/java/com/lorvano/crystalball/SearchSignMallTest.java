/*
 * Drives the search, sign-in, sign-in help and points-mall screens against the test server, and
 * checks what they show, what they start and what the server stores. Before each test, the HTTP
 * client's thread pool is swapped for one that counts calls in flight. That pool can also hold the
 * next call behind a latch. settle waits for the count to fall to zero, and the @After hook
 * settles before putting the client's own pool back. Tests use the count to know that replies have
 * been handled, and the latch to make one reply arrive late, as in the stale-page search test.
 */
package com.lorvano.crystalball;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.loopj.android.http.AsyncHttpClient;
import com.lorvano.crystalball.activity.DetailActivity;
import com.lorvano.crystalball.activity.LoginActivity;
import com.lorvano.crystalball.activity.MallActivity;
import com.lorvano.crystalball.activity.ProductShowActivity;
import com.lorvano.crystalball.activity.QuestionActivity;
import com.lorvano.crystalball.activity.SearchActivity;
import com.lorvano.crystalball.activity.SignActivity;
import com.lorvano.crystalball.bean.ProductBean;
import com.lorvano.crystalball.bean.MyInfoBean;
import com.lorvano.crystalball.util.HttpRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Search, sign-in, the sign-in help page and the points mall. */
public class SearchSignMallTest extends AppTest {
    /**
     * Static so that the wrapping pool and the static settle helper share it. It rises in execute
     * before the call is handed to a thread, so the count never reads zero between queuing a call
     * and starting it.
     */
    private static final AtomicInteger inFlight = new AtomicInteger();
    /** When set, the next call the app sends waits for it before it goes out. */
    private static volatile CountDownLatch holdNext;
    /**
     * The client's own pool, kept so that restorePool can put it back after each test.
     */
    private ExecutorService appPool;

    /** Runs the app's HTTP calls on a pool that counts the calls in flight. */
    @Before
    public void countRequests() throws Exception {
        AsyncHttpClient client = client();
        appPool = client.getThreadPool();
        // A core size of 0, no upper bound and a SynchronousQueue give each call its own thread at
        // once. No call waits in a queue, so a call held on a latch cannot block the calls after
        // it.
        client.setThreadPool(new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60, TimeUnit.SECONDS, new SynchronousQueue<>()) {
            @Override
            public void execute(Runnable call) {
                inFlight.incrementAndGet();
                // The latch is taken by this call and the field is cleared, so only the next call
                // waits on it; later calls run at once.
                CountDownLatch hold = holdNext;
                holdNext = null;
                super.execute(() -> {
                    try {
                        // A held call waits here on a pool thread, which leaves the main thread
                        // free for the test to act while this reply is still pending.
                        if (hold != null) hold.await();
                        call.run();
                    } catch (InterruptedException e) {
                        // An interrupted wait is turned into a test failure instead of silently
                        // running the call.
                        throw new AssertionError(e);
                    } finally {
                        // Lowered in finally so that a call that throws still leaves the count;
                        // otherwise settle would never see zero.
                        inFlight.decrementAndGet();
                    }
                });
            }
        });
    }

    @After
    public void restorePool() throws Exception {
        // Settles first so that no call still running reaches the client after its pool has been
        // swapped back.
        settle();
        client().setThreadPool(appPool);
    }

    private static AsyncHttpClient client() throws ReflectiveOperationException {
        // The client is a static field, so it is read with a null target; this same instance is
        // changed in setup and restored in teardown.
        Field f = HttpRequest.class.getDeclaredField("client");
        f.setAccessible(true);
        return (AsyncHttpClient) f.get(null);
    }

    // ---- search ----

    private SearchActivity search() {
        SearchActivity s = open(SearchActivity.class, new Intent());
        ListView suggest = s.findViewById(R.id.serarchSuggest);
        // The suggestion list fills asynchronously, and its seven entries mark the screen as
        // loaded and ready.
        waitFor(() -> suggest.getAdapter().getCount() == 7);
        return s;
    }

    private static void enter(SearchActivity s, String word) {
        EditText box = s.findViewById(R.id.etSearch);
        box.setText(word);
        // Only the down event of the Enter key is sent; the tests rely on it alone to start a
        // search after the text is set.
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    private static boolean shown(SearchActivity s, int id) {
        // Only VISIBLE counts as shown, so INVISIBLE and GONE both read as hidden.
        return s.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void searchSuggestsSearchesPagesAndOpensAResult() {
        SearchActivity s = search();
        ListView suggest = s.findViewById(R.id.serarchSuggest);
        assertEquals("马克杯", suggest.getAdapter().getItem(0));
        GridView grid = s.findViewById(R.id.gvResult);

        // Tapping suggestion 0 both fills the box and runs that search, which yields a single
        // result.
        suggest.performItemClick(null, 0, 0);
        waitFor(() -> grid.getAdapter().getCount() == 1);
        assertEquals("马克杯", ((EditText) s.findViewById(R.id.etSearch)).getText().toString());
        assertEquals("北欧陶瓷马克杯", ((ProductBean) grid.getAdapter().getItem(0)).getTitle());
        assertTrue(shown(s, R.id.gvResult));
        assertFalse(shown(s, R.id.suggestView));

        enter(s, "家居");
        // Page 1 holds ten items. A child count above zero means rows are laid out, so the drag
        // can reach the grid's end and ask for page 2.
        waitFor(() -> grid.getAdapter().getCount() == 10 && grid.getChildCount() > 0);
        drag(grid);
        // Waits up to five seconds for the page-2 call to finish, so its reply is parsed and
        // posted before the main queue is locked below.
        long deadline = System.currentTimeMillis() + 5000;
        while (inFlight.get() > 0 && System.currentTimeMillis() < deadline) {
            Thread.yield();
        }
        // Page 2 is answered and its handling queued. The main queue is held, so the reply, parsed
        // off the main thread, waits while the grid goes back to its top and is dragged to its end.
        synchronized (Looper.getMainLooper().getQueue()) {
            shadowOf(Looper.getMainLooper()).idle();
            // Back to the top and down again while page 2 is still pending must not add a second
            // copy: the grid must end with 10 + 2 = 12 items.
            grid.setSelection(0);
            shadowOf(Looper.getMainLooper()).idle();
            drag(grid);
        }
        waitFor(() -> grid.getAdapter().getCount() == 12);
        // With 12 items the results are complete, so a further drag must not ask the server for
        // page 3.
        drag(grid);
        settle();
        assertFalse(server.asked().contains("goods/searchgoodslist.do?pageno=3"));

        // Position 11 is the last of the 12 items, and the started product screen must receive its
        // id, 17.
        grid.performItemClick(null, 11, 11);
        assertEquals("17", started(s, ProductShowActivity.class).getStringExtra("id"));
    }

    @Test
    public void searchAsksAgainForAPageThatFailed() {
        SearchActivity s = search();
        GridView grid = s.findViewById(R.id.gvResult);
        enter(s, "家居");
        waitFor(() -> grid.getAdapter().getCount() == 10 && grid.getChildCount() > 0);
        dragAgainAfterAFailure(grid);
        waitFor(() -> grid.getAdapter().getCount() == 12);
    }

    @Test
    public void searchDropsTheLatePageOfAnEarlierSearch() {
        SearchActivity s = search();
        GridView grid = s.findViewById(R.id.gvResult);
        enter(s, "家居");
        waitFor(() -> grid.getAdapter().getCount() == 10 && grid.getChildCount() > 0);
        CountDownLatch page2 = new CountDownLatch(1);
        // Set just before the drag so that the page-2 request is the call that waits, while the
        // search started next goes out at once.
        holdNext = page2;
        drag(grid);
        enter(s, "马克杯");
        waitFor(() -> grid.getAdapter().getCount() == 1);
        // Released only after the new search shows its one item, so the old search's page 2
        // arrives after it.
        page2.countDown();
        // Waits until the server has seen the late request and every reply has been handled, then
        // checks that the grid still holds only the new search's item.
        waitFor(() -> server.asked().contains("goods/searchgoodslist.do?pageno=2"));
        settle();
        pause();
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals("北欧陶瓷马克杯", ((ProductBean) grid.getAdapter().getItem(0)).getTitle());
    }

    @Test
    public void noResultEmptyBoxAndBack() {
        SearchActivity s = search();
        enter(s, "不存在的东西");
        waitFor(() -> shown(s, R.id.noResultView));
        assertFalse(shown(s, R.id.gvResult));
        assertFalse(shown(s, R.id.suggestView));
        enter(s, "抱枕");
        waitFor(() -> shown(s, R.id.gvResult));
        assertFalse(shown(s, R.id.noResultView));
        enter(s, "不存在的东西");
        waitFor(() -> shown(s, R.id.noResultView));
        ((EditText) s.findViewById(R.id.etSearch)).setText("");
        assertTrue(shown(s, R.id.suggestView));
        assertFalse(shown(s, R.id.noResultView));
        enter(s, "不存在的东西");
        waitFor(() -> shown(s, R.id.noResultView));
        // Back from the no-result view returns to the suggestions rather than leaving the screen.
        s.onBackPressed();
        assertTrue(shown(s, R.id.suggestView));
        assertFalse(shown(s, R.id.noResultView));

        enter(s, "抱枕");
        waitFor(() -> shown(s, R.id.gvResult));
        ((EditText) s.findViewById(R.id.etSearch)).setText("");
        assertTrue(shown(s, R.id.suggestView));
        assertFalse(shown(s, R.id.gvResult));

        enter(s, "抱枕");
        waitFor(() -> shown(s, R.id.gvResult));
        s.onBackPressed();
        assertTrue(shown(s, R.id.suggestView));
        assertFalse(shown(s, R.id.gvResult));
        // The first back press from results only returns to the suggestions; a back press from the
        // suggestions finishes the activity.
        assertFalse(s.isFinishing());
        s.onBackPressed();
        assertTrue(s.isFinishing());
    }

    // ---- sign-in ----

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static int drawable(View v) {
        // Gives the resource id the drawable was created from, read through the Robolectric
        // shadow, so icons can be compared by id.
        return shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
    }

    private SignActivity sign() {
        SignActivity s = open(SignActivity.class, new Intent());
        LinearLayout calendar = s.findViewById(R.id.calendarView);
        // The calendar holds one child per day of the current month, so 28 to 31 children mark it
        // drawn.
        waitFor(() -> calendar.getChildCount() == LocalDate.now().lengthOfMonth());
        return s;
    }

    private static View todayCell(SignActivity s) {
        LinearLayout calendar = s.findViewById(R.id.calendarView);
        // The day of the month counts from 1 and child indexes from 0, so the 15th is child 14.
        return calendar.getChildAt(LocalDate.now().getDayOfMonth() - 1);
    }

    @Test
    public void signShowsTheMonthAndSignsOnceADay() {
        login("1", "13800000001");
        SignActivity s = sign();
        assertEquals("100 points", text(s, R.id.tvScore));
        assertEquals("0 days in a row", text(s, R.id.tvRepeatDay));
        View today = todayCell(s);
        // Today's cell is marked by a plain colour background equal to the highlight colour
        // resource.
        assertEquals(s.getResources().getColor(R.color.sign_hightlight), ((ColorDrawable) today.getBackground()).getColor());
        assertEquals(LocalDate.now().getMonthValue() + "月", ((TextView) today.findViewById(R.id.tvMonth)).getText().toString());

        // Signing in adds 10 points, taking the score from 100 to 110 and the streak from 0 to 1.
        s.findViewById(R.id.ivHappy).performClick();
        waitFor(() -> "签到成功，获得10积分".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("110 points", text(s, R.id.tvScore));
        assertEquals("1 days in a row", text(s, R.id.tvRepeatDay));
        assertEquals("Signed in", text(s, R.id.tvHappy));
        assertEquals(R.drawable.ic_sign_happy_normal, drawable(today.findViewById(R.id.ivFeel)));
        JsonObject user = server.user("1");
        assertEquals(110, user.get("score").getAsInt());
        // The server records the sign under today's ISO date key with a value of 1.
        assertEquals(1, user.getAsJsonObject("signs").get(LocalDate.now().toString()).getAsInt());

        // Settles first so the count is zero. A second sign on the same day is refused on the
        // device with a toast and sends nothing, so the count stays 0.
        settle();
        s.findViewById(R.id.ivSad).performClick();
        assertEquals("今天已经签到了", ShadowToast.getTextOfLatestToast());
        assertEquals(0, inFlight.get());

        // A fresh screen loads the state from the server and must show the signed day, the pressed
        // icon and the new score.
        SignActivity again = sign();
        assertEquals("110 points", text(again, R.id.tvScore));
        assertEquals("1 days in a row", text(again, R.id.tvRepeatDay));
        assertEquals(R.drawable.ic_sign_happy_pressed, drawable(again.findViewById(R.id.ivHappy)));
        assertEquals("Signed in", text(again, R.id.tvHappy));
        assertEquals(R.drawable.ic_sign_happy_normal, drawable(todayCell(again).findViewById(R.id.ivFeel)));
    }

    @Test
    public void signThatFailsCanBeTappedAgain() {
        login("1", "13800000001");
        SignActivity s = sign();
        // Offline, the tap shows "Signed in" at once, then reverts to "Happy" with the normal icon
        // when the request fails, so the button can be tapped again.
        offline();
        s.findViewById(R.id.ivHappy).performClick();
        assertEquals("Signed in", text(s, R.id.tvHappy));
        waitFor(() -> "Happy".equals(text(s, R.id.tvHappy)));
        assertEquals(R.drawable.ic_sign_happy_normal, drawable(s.findViewById(R.id.ivHappy)));
        online();
        s.findViewById(R.id.ivHappy).performClick();
        waitFor(() -> "签到成功，获得10积分".equals(ShadowToast.getTextOfLatestToast()));
        // After the retry the server holds exactly one sign, not one per tap.
        assertEquals(1, server.user("1").getAsJsonObject("signs").size());
    }

    @Test
    public void signWhileLoggedOutLogsInAndReloads() {
        SignActivity s = sign();
        assertEquals("0 points", text(s, R.id.tvScore));
        // A tap while logged out opens the login screen instead of signing.
        s.findViewById(R.id.ivSad).performClick();
        Intent login = started(s, LoginActivity.class);
        login("2", "13800000002");
        // Result code 1 from login makes the screen reload as user 2, showing that user's 20
        // points without signing in.
        shadowOf(s).receiveResult(login, 1, null);
        waitFor(() -> "20 points".equals(text(s, R.id.tvScore)));
        assertEquals(0, server.user("2").getAsJsonObject("signs").size());
    }

    @Test
    public void signAdMallAndHelpPage() throws Exception {
        SignActivity s = sign();
        s.findViewById(R.id.ivTop).performClick();
        assertEquals("3", started(s, DetailActivity.class).getStringExtra("id"));
        s.findViewById(R.id.ivMall).performClick();
        started(s, MallActivity.class);
        s.findViewById(R.id.ivRight).performClick();
        Intent question = started(s, QuestionActivity.class);
        // Exactly two click events must reach the server from these taps, of types 2 then 5.
        waitFor(() -> server.events().size() == 2);
        assertEquals(Arrays.asList("2", "5"), eventTypes());

        QuestionActivity q = open(QuestionActivity.class, question);
        String url = shadowOf((WebView) q.findViewById(R.id.webView)).getLastLoadedUrl();
        assertEquals("file:///android_asset/question.html", url);
        // The page's text comes from the bundled asset, so the asset itself is checked for the
        // help wording.
        try (InputStream in = q.getAssets().open("question.html")) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("sign in once a day"));
        }
    }

    // ---- mall ----

    private MallActivity mall() {
        MallActivity m = open(MallActivity.class, new Intent());
        ViewPager pager = m.findViewById(R.id.pager);
        // Four mall items mark the pager as loaded.
        waitFor(() -> pager.getAdapter().getCount() == 4);
        return m;
    }

    /** Shows mall page i and returns it. */
    private static View page(MallActivity m, int i) {
        ViewPager pager = m.findViewById(R.id.pager);
        // Switching without smooth scrolling sets the page at once.
        pager.setCurrentItem(i, false);
        // The pager keeps only nearby pages as children, in no fixed order, so the page is found
        // by its index label, which counts from 1: page 0 shows "1".
        for (int c = 0; c < pager.getChildCount(); c++) {
            View page = pager.getChildAt(c);
            if (String.valueOf(i + 1).equals(((TextView) page.findViewById(R.id.tvIndex)).getText().toString())) {
                return page;
            }
        }
        throw new AssertionError("no page " + i);
    }

    /** Taps exchange on page i and OK in the confirm dialog, then waits for the server's answer. */
    private static AlertDialog exchange(MallActivity m, int i) {
        page(m, i).findViewById(R.id.tvExchange).performClick();
        // The latest dialog is the exchange confirmation opened by the tap just before.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits for the exchange request sent after OK to be answered.
        settle();
        return dialog;
    }

    /** Waits until every request the app has sent has been answered. */
    private static void settle() {
        waitFor(() -> inFlight.get() == 0);
    }

    private static void loginWithPoints(String uid, String account, int score) {
        login(uid, account);
        // Login comes first, then the score on the shared MyInfoBean instance is overwritten so
        // that the mall screen shows these points.
        MyInfoBean.getInstance().setScore(score);
    }

    @Test
    public void mallShowsPointsAndExchanges() {
        loginWithPoints("1", "13800000001", 100);
        MallActivity m = mall();
        assertEquals("100", text(m, R.id.tvScore));
        View first = page(m, 0);
        assertEquals("玻璃球定制帆布袋", ((TextView) first.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals("5 left", ((TextView) first.findViewById(R.id.tvCount)).getText().toString());

        // Item 1001 costs 50 points, so the server holds 100 - 50 = 50 points and a stock of 5 - 1
        // = 4.
        AlertDialog dialog = exchange(m, 0);
        assertEquals("Exchange this item for 50 points?", shadowOf(dialog).getMessage().toString());
        waitFor(() -> "兑换成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(50, server.user("1").get("score").getAsInt());
        assertEquals(4, server.mallItem("1001").get("count").getAsInt());
    }

    @Test
    public void mallChecksLoginStockAndPoints() {
        MallActivity m = mall();
        assertEquals("0", text(m, R.id.tvScore));
        // A tap while logged out opens the login screen, and the login result then reloads the
        // score shown.
        page(m, 0).findViewById(R.id.tvExchange).performClick();
        Intent login = started(m, LoginActivity.class);
        loginWithPoints("1", "13800000001", 100);
        shadowOf(m).receiveResult(login, 1, null);
        assertEquals("100", text(m, R.id.tvScore));

        // Page 1 has no stock and page 2 costs more than 100. Both are refused on the device with
        // a toast, and no confirm dialog opens.
        page(m, 1).findViewById(R.id.tvExchange).performClick();
        assertEquals(m.getString(R.string.mall_exchange_empty), ShadowToast.getTextOfLatestToast());
        page(m, 2).findViewById(R.id.tvExchange).performClick();
        assertEquals(m.getString(R.string.mall_exchange_less), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void serverRefusesWhatItCannotStockOrAfford() {
        loginWithPoints("1", "13800000001", 100);
        MallActivity m = mall();
        // Item 1004 costs 60 and had one unit left, so the server holds 100 - 60 = 40 points and a
        // stock of 0.
        exchange(m, 3);
        waitFor(() -> "兑换成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(40, server.user("1").get("score").getAsInt());
        assertEquals(0, server.mallItem("1004").get("count").getAsInt());

        // The page still shows the old stock and the app the old points: the server decides.
        exchange(m, 3);
        // Item 1001 costs 50, more than the 40 points left. The server must refuse this and the
        // sold-out item, so the points and both stocks stay as they were.
        exchange(m, 0);
        assertEquals(40, server.user("1").get("score").getAsInt());
        assertEquals(0, server.mallItem("1004").get("count").getAsInt());
        assertEquals(5, server.mallItem("1001").get("count").getAsInt());
    }
}
