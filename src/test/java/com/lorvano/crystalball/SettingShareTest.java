/*
 * Checks the settings, about, feedback and share screens, plus click-event and page-tracking
 * reporting, against the test server and the push, share and analytics libraries. Helpers confirm
 * the latest alert dialog, locate the app's album folder under DCIM, and open the feedback screen
 * with one picked image. The share tests compare the share library's recorded last share with the
 * server's share log. The @After hook clears the Weibo platform record so that a login set up in
 * one test does not carry into the next. Page tracking is read by reflection from the analytics
 * agent's internal map.
 */
package com.lorvano.crystalball;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;
import cn.sharesdk.framework.PlatformDb;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.google.gson.JsonObject;
import com.lorvano.crystalball.activity.AboutActivity;
import com.lorvano.crystalball.activity.FeedbackActivity;
import com.lorvano.crystalball.activity.LoginActivity;
import com.lorvano.crystalball.activity.MainActivity;
import com.lorvano.crystalball.activity.SettingActivity;
import com.lorvano.crystalball.activity.ShareActivity;
import com.lorvano.crystalball.bean.MyInfoBean;
import com.lorvano.crystalball.common.Config;
import com.lorvano.crystalball.db.AccountDb;
import com.lorvano.crystalball.db.SystemDb;
import com.umeng.analytics.MobclickAgent;

import org.junit.After;
import org.junit.Test;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Settings, about, feedback, share, click events and page tracking. */
public class SettingShareTest extends AppTest {
    /**
     * A small PNG image. It is written to the album for the picker, then compared byte for byte
     * with what the server stored.
     */
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");

    @After
    public void clearShareSdk() {
        // Clears the Weibo record after each test, because some tests store one before logging in.
        ShareSDK.putDb(SinaWeibo.NAME, null);
    }

    private static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static void confirm() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main looper so that the effects of the confirm button are applied before the
        // test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static File album() {
        // The app's folder under DCIM, named after the app. The first test shows that the cache
        // size and the cleaner both cover it.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), str(R.string.app_name));
    }

    @Test
    public void settingsShowTheCacheAndCleanItAfterConfirm() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File downloads = Config.getCacheDirectory(RuntimeEnvironment.getApplication());
        File images = new File(album(), "sub");
        images.mkdirs();
        // 1 MiB in the download cache plus 512 KiB in an album subfolder make 1.5 MiB, shown with
        // two decimals as 1.50M.
        Files.write(new File(downloads, "a").toPath(), new byte[1 << 20]);
        Files.write(new File(images, "b").toPath(), new byte[1 << 19]);
        SettingActivity setting = open(SettingActivity.class, null);
        TextView size = setting.findViewById(R.id.tvCacheSize);
        assertEquals("1.50M", size.getText().toString());

        setting.findViewById(R.id.cleanView).performClick();
        // Tapping the row only asks first, so the file is still there until the dialog is
        // confirmed.
        assertEquals(1, downloads.list().length);
        confirm();
        assertEquals("0.00M", size.getText().toString());
        assertEquals(0, downloads.list().length);
        // The album loses its subfolder as well as its files, not just the files inside it.
        assertEquals(0, album().list().length);
    }

    @Test
    public void pushSwitchFollowsAndStoresTheFlag() {
        // Push is stopped before the screen opens, yet it reads as running afterwards, so opening
        // the screen applies the stored flag.
        JPushInterface.stopPush(RuntimeEnvironment.getApplication());
        SettingActivity setting = open(SettingActivity.class, null);
        assertFalse(JPushInterface.isPushStopped(setting));
        setting.findViewById(R.id.btnNotifySwitch).performClick();
        assertTrue(JPushInterface.isPushStopped(setting));
        assertFalse(DataSupport.findLast(SystemDb.class).isPushEnable());

        SettingActivity again = open(SettingActivity.class, null);
        again.findViewById(R.id.btnNotifySwitch).performClick();
        assertFalse(JPushInterface.isPushStopped(again));
        assertTrue(DataSupport.findLast(SystemDb.class).isPushEnable());
        // Toggling twice updates one SystemDb row rather than adding a row each time.
        assertEquals(1, DataSupport.count(SystemDb.class));
    }

    @Test
    public void settingRowsOpenRateRecommendUpdateAndAbout() {
        SettingActivity setting = open(SettingActivity.class, null);
        setting.findViewById(R.id.remarkView).performClick();
        Intent rate = shadowOf(setting).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=com.lorvano.crystalball", rate.getDataString());

        setting.findViewById(R.id.recommendView).performClick();
        Intent share = started(setting, ShareActivity.class);
        // Recommending the app opens the share screen with type 0 and id "0", the same extras the
        // app-share tests below use.
        assertEquals(0, share.getIntExtra("type", -1));
        assertEquals("0", share.getStringExtra("id"));

        setting.findViewById(R.id.updateView).performClick();
        // The update row starts no activity.
        assertNull(shadowOf(setting).getNextStartedActivity());

        setting.findViewById(R.id.aboutView).performClick();
        AboutActivity about = open(AboutActivity.class, started(setting, AboutActivity.class));
        assertEquals("V1.0.0", ((TextView) about.findViewById(R.id.tvVersion)).getText().toString());
    }

    @Test
    public void rateWithoutAnAppStoreKeepsTheSettings() {
        SettingActivity setting = open(SettingActivity.class, null);
        // With activity checking on, Robolectric throws when no activity can handle an intent, so
        // this case stands for a device without an app store; the settings screen must stay open.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        setting.findViewById(R.id.remarkView).performClick();
        assertFalse(setting.isFinishing());
    }

    @Test
    public void feedbackRowAsksForLoginFirst() {
        SettingActivity setting = open(SettingActivity.class, null);
        assertEquals(View.GONE, setting.findViewById(R.id.logoutView).getVisibility());
        setting.findViewById(R.id.feedbackView).performClick();
        Intent loginIntent = started(setting, LoginActivity.class);
        // A cancelled login starts nothing further.
        shadowOf(setting).receiveResult(loginIntent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(setting).getNextStartedActivity());

        setting.findViewById(R.id.feedbackView).performClick();
        loginIntent = started(setting, LoginActivity.class);
        login("1", "13800000001");
        // Result code 1 from login counts as logged in and goes straight on to feedback, and a
        // later tap opens feedback without asking.
        shadowOf(setting).receiveResult(loginIntent, 1, null);
        started(setting, FeedbackActivity.class);

        setting.findViewById(R.id.feedbackView).performClick();
        started(setting, FeedbackActivity.class);
    }

    @Test
    public void logoutAsksThenLogsOutAndDropsThePlatformAccount() {
        // Seeds a Weibo platform record with the user id w1, to see whether a logout removes it.
        ShareSDK.putDb(SinaWeibo.NAME, new PlatformDb(SinaWeibo.NAME, "w1", "wb", "", "m"));
        LoginActivity byAccount = loginScreen();
        type(byAccount, "13800000002", "654321");
        waitFor(byAccount::isFinishing);
        open(SettingActivity.class, null).findViewById(R.id.logoutView).performClick();
        confirm();
        // Logging out after an account login leaves the Weibo record in place.
        assertEquals("w1", ShareSDK.getPlatform(SinaWeibo.NAME).getDb().getUserId());

        LoginActivity byWeibo = loginScreen();
        byWeibo.findViewById(R.id.tvWeibo).performClick();
        waitFor(byWeibo::isFinishing);
        SettingActivity setting = open(SettingActivity.class, null);
        View row = setting.findViewById(R.id.logoutView);
        assertEquals(View.VISIBLE, row.getVisibility());

        row.performClick();
        // The tap alone does not log out; only confirming does.
        assertTrue(MyInfoBean.getInstance().isLogin());
        confirm();
        assertFalse(MyInfoBean.getInstance().isLogin());
        assertEquals(View.GONE, row.getVisibility());
        assertFalse(DataSupport.findLast(AccountDb.class).isLogin());
        // Logging out after a Weibo login clears that platform's stored user id.
        assertNull(ShareSDK.getPlatform(SinaWeibo.NAME).getDb().getUserId());
    }

    private FeedbackActivity feedbackWithPickedImage() throws Exception {
        login("1", "13800000001");
        album().mkdirs();
        Files.write(new File(album(), "pic.png").toPath(), PNG);
        FeedbackActivity feedback = open(FeedbackActivity.class, null);
        pick(feedback);
        return feedback;
    }

    private static ViewGroup images(Activity feedback) {
        return feedback.findViewById(R.id.imagesView);
    }

    private static void pick(Activity feedback) {
        feedback.findViewById(R.id.ivSelect).performClick();
        // The image row grows from one child to two, and the picked image is child 1.
        waitFor(() -> images(feedback).getChildCount() == 2);
        ImageView shown = images(feedback).getChildAt(1).findViewById(R.id.ivImage);
        assertNotNull(shown.getDrawable());
        // The select button hides once an image is picked, and deleting it shows the button again.
        assertEquals(View.GONE, feedback.findViewById(R.id.ivSelect).getVisibility());
    }

    private static void delete(Activity feedback) {
        images(feedback).getChildAt(1).findViewById(R.id.ivDelete).performClick();
        assertEquals(1, images(feedback).getChildCount());
        assertEquals(View.VISIBLE, feedback.findViewById(R.id.ivSelect).getVisibility());
    }

    @Test
    public void feedbackCountsPicksAndPostsWithTheImage() throws Exception {
        FeedbackActivity feedback = feedbackWithPickedImage();
        delete(feedback);
        pick(feedback);
        ((EditText) feedback.findViewById(R.id.etContent)).setText("hello");
        // The counter shows the typed length over the 200 limit: "hello" gives 5/200.
        assertEquals("5/200", ((TextView) feedback.findViewById(R.id.tvNum)).getText().toString());
        ((EditText) feedback.findViewById(R.id.etContact)).setText("10001");

        feedback.findViewById(R.id.ivRight).performClick();
        waitFor(feedback::isFinishing);
        assertEquals(str(R.string.feedback_success), ShadowToast.getTextOfLatestToast());
        JsonObject stored = server.feedback().get(0);
        assertEquals("1", stored.get("uid").getAsString());
        assertEquals("hello", stored.get("content").getAsString());
        assertEquals("10001", stored.get("qq").getAsString());
        // The server stores the image as a URL, and its bytes must match the picked PNG.
        try (InputStream in = new URL(stored.get("image").getAsString()).openStream()) {
            assertArrayEquals(PNG, in.readAllBytes());
        }
    }

    @Test
    public void deletedImageIsNotPosted() throws Exception {
        FeedbackActivity feedback = feedbackWithPickedImage();
        delete(feedback);
        feedback.findViewById(R.id.ivRight).performClick();
        waitFor(feedback::isFinishing);
        // An image deleted before sending leaves no image field in the stored feedback.
        assertFalse(server.feedback().get(0).has("image"));
    }

    @Test
    public void failedFeedbackPostSaysSoAndStays() {
        login("1", "13800000001");
        FeedbackActivity feedback = open(FeedbackActivity.class, null);
        // Stopping the server makes the post fail, so the screen must toast and stay open.
        server.stop();
        feedback.findViewById(R.id.ivRight).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(str(R.string.feedback_fail), ShadowToast.getTextOfLatestToast());
        assertFalse(feedback.isFinishing());
    }

    private static ShareActivity share(int type, String id) {
        return open(ShareActivity.class, new Intent().putExtra("type", type).putExtra("id", id));
    }

    private static void tap(ShareActivity share, int position) {
        GridView grid = share.findViewById(R.id.gvShare);
        grid.performItemClick(null, position, position);
        // Runs the main looper so that share callbacks and toasts happen before the test checks
        // them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void appShareListsPlatformsSharesFixedTextAndReports() {
        ShareActivity share = share(0, "0");
        GridView grid = share.findViewById(R.id.gvShare);
        String[] names = new String[grid.getAdapter().getCount()];
        for (int i = 0; i < names.length; i++) {
            names[i] = (String) grid.getAdapter().getItem(i);
            ImageView icon = grid.getAdapter().getView(i, null, grid).findViewById(R.id.ivImage);
            assertNotNull(icon.getDrawable());
        }
        assertArrayEquals(share.getResources().getStringArray(R.array.share_type_name), names);
        // The grid lists six platforms, in the order of the string array, each with an icon.
        assertEquals(6, names.length);

        // Position 4 shares to Wechat, which the server report records as platform 1.
        tap(share, 4);
        Map<String, Object> shared = ShareSDK.getLastShare(Wechat.NAME).toMap();
        assertEquals("玻璃球", shared.get("title"));
        assertEquals("小资生活指南，带你发现世间“小而美”好物", shared.get("text"));
        assertEquals("http://m.appsite.example/indexball.html", shared.get("url"));
        assertEquals(str(R.string.share_ok), ShadowToast.getTextOfLatestToast());
        // The share screen finishes once a share completes.
        assertTrue(share.isFinishing());
        waitFor(() -> server.shares().size() == 1);
        JsonObject report = server.shares().get(0);
        assertEquals("0", report.get("id").getAsString());
        assertEquals(0, report.get("type").getAsInt());
        assertEquals("1", report.get("platform").getAsString());
    }

    @Test
    public void productShareFetchesItsContentAndCountsTheShare() throws Exception {
        ShareActivity share = share(2, "1");
        // The private title field stays null until the product's content arrives, so it is polled
        // before tapping.
        java.lang.reflect.Field title = ShareActivity.class.getDeclaredField("title");
        title.setAccessible(true);
        waitFor(() -> {
            try {
                return title.get(share) != null;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        tap(share, 2);
        Map<String, Object> shared = ShareSDK.getLastShare(QQ.NAME).toMap();
        JsonObject product = server.product("1");
        assertEquals(product.get("goodsname").getAsString(), shared.get("title"));
        assertEquals(product.get("info").getAsString(), shared.get("text"));
        assertEquals(product.get("producturl").getAsString(), shared.get("titleUrl"));
        // The product's relative image path is prefixed with the test server's address.
        assertEquals("http://127.0.0.1:" + server.getPort() + "/" + product.get("img1").getAsString(), shared.get("imageUrl"));
        // The server's share count for product 1 must rise to 2 after this one share.
        waitFor(() -> server.product("1").get("sharenum").getAsInt() == 2);
        JsonObject report = server.shares().get(0);
        assertEquals("1", report.get("id").getAsString());
        assertEquals(2, report.get("type").getAsInt());
        assertEquals("2", report.get("platform").getAsString());
    }

    @Test
    public void failedOrCancelledShareClosesWithoutReport() {
        // The next share fails: the screen toasts the failure, closes, and sends no report.
        ShareSDK.failNextShare();
        ShareActivity failed = share(0, "0");
        tap(failed, 1);
        assertEquals(str(R.string.share_fail), ShadowToast.getTextOfLatestToast());
        assertTrue(failed.isFinishing());

        ShadowToast.reset();
        // A cancelled share closes without any toast.
        ShareSDK.cancelNextShare();
        ShareActivity cancelled = share(0, "0");
        tap(cancelled, 3);
        assertEquals(0, ShadowToast.shownToastCount());
        assertTrue(cancelled.isFinishing());

        // Only the third, successful share is reported, so the log holds one entry for platform 2.
        tap(share(0, "0"), 2);
        waitFor(() -> server.shares().size() > 0);
        assertEquals(1, server.shares().size());
        assertEquals("2", server.shares().get(0).get("platform").getAsString());
    }

    @Test
    public void clickEventsReachTheServerWithUnsetFieldsZero() {
        login("2", "13800000002");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.ivSearch).performClick();
        waitFor(() -> server.events().size() == 1);
        JsonObject search = server.events().get(0);
        assertEquals("1", search.get("type").getAsString());
        assertEquals("1", search.get("location").getAsString());
        assertEquals("2", search.get("uid").getAsString());
        // Every field the search tap does not set is sent as "0".
        for (String unset : Arrays.asList("picid", "topicid", "goodsid", "subid", "cateid", "subgoodsid")) {
            assertEquals(unset, "0", search.get(unset).getAsString());
        }

        ((FragmentTabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        // The explore tab loads its categories asynchronously, and a tag on the first category
        // marks them as bound and clickable.
        waitFor(() -> main.findViewById(R.id.tvCategory1) != null && main.findViewById(R.id.tvCategory1).getTag() != null);
        main.findViewById(R.id.tvCategory1).performClick();
        waitFor(() -> server.events().size() == 2);
        JsonObject explore = server.events().get(1);
        assertEquals("2", explore.get("cateid").getAsString());
        assertEquals("2", explore.get("location").getAsString());
        assertEquals("0", explore.get("type").getAsString());
        assertEquals("0", explore.get("goodsid").getAsString());
    }

    /** The page names that Umeng's page tracker (analytics 6.1.4: agent.d, its map a) holds as started. */
    @SuppressWarnings("unchecked")
    private static Set<String> startedPages() throws Exception {
        Object agent = MobclickAgent.getAgent();
        Field trackerField = agent.getClass().getDeclaredField("d");
        trackerField.setAccessible(true);
        Object tracker = trackerField.get(agent);
        Field pages = tracker.getClass().getDeclaredField("a");
        pages.setAccessible(true);
        // Copied into a new set so each check sees a snapshot rather than the live map's key view.
        return new HashSet<>(((Map<String, Long>) pages.get(tracker)).keySet());
    }

    @Test
    public void screensTrackTheirPagesOnResumeAndPause() throws Exception {
        Object[][] screens = {{AboutActivity.class, "about", null}, {FeedbackActivity.class, "feedback", null},
                {SettingActivity.class, "setting", null}, {ShareActivity.class, "share", new Intent().putExtra("id", "0")}};
        for (Object[] screen : screens) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) screen[0];
            // setup runs create, start and resume, after which the screen's page must be started;
            // after pause it must no longer be.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, (Intent) screen[2]).setup();
            assertTrue(startedPages().contains(screen[1]));
            controller.pause();
            assertFalse(startedPages().contains(screen[1]));
            controller.stop().destroy();
        }
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        FragmentTabHost tabs = main.get().findViewById(android.R.id.tabhost);
        String[] pages = {"hot", "export", "me"};
        // Each tab of the main screen starts its own page name once it is selected and the looper
        // has run.
        for (int i = 0; i < 3; i++) {
            tabs.setCurrentTab(i);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(startedPages().contains(pages[i]));
        }
        main.pause();
        // Pausing the main screen ends all three tab pages, not just the one last shown.
        assertTrue(Collections.disjoint(startedPages(), Arrays.asList(pages)));
        main.stop().destroy();
    }
}
