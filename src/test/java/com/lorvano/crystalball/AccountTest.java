/*
 * Robolectric tests that drive the login screen, the Me tab and the collected-product and
 * collected-topic grids through real clicks. Each test then checks the screen, the saved account
 * and the records of the server object. Requests and replies are observed through the log lines
 * written by HttpRequest.printUrl and the response handlers, and asynchronous work is awaited with
 * waitFor. Platform logins read ShareSDK's stored PlatformDb entries, which clearPlatforms empties
 * around every test so that none carries over.
 */
package com.lorvano.crystalball;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sharesdk.framework.PlatformDb;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.lorvano.crystalball.activity.BootActivity;
import com.lorvano.crystalball.activity.DetailActivity;
import com.lorvano.crystalball.activity.LoginActivity;
import com.lorvano.crystalball.activity.MainActivity;
import com.lorvano.crystalball.activity.MallActivity;
import com.lorvano.crystalball.activity.ProductShowActivity;
import com.lorvano.crystalball.activity.SettingActivity;
import com.lorvano.crystalball.activity.SignActivity;
import com.lorvano.crystalball.bean.HttpParamsBean;
import com.lorvano.crystalball.bean.MyInfoBean;
import com.lorvano.crystalball.db.AccountDb;
import com.lorvano.crystalball.fragment.MeFragment;
import com.lorvano.crystalball.fragment.MyProductFragment;
import com.lorvano.crystalball.fragment.MyTopicFragment;
import com.lorvano.crystalball.util.HttpRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Login, the Me tab, and the user's collected products and topics. */
public class AccountTest extends AppTest {

    /**
     * Runs both before and after each test; the platform test relies on no platform login being
     * stored when it starts.
     */
    @Before
    @After
    public void clearPlatforms() {
        for (String name : new String[]{SinaWeibo.NAME, Wechat.NAME, QQ.NAME}) {
            ShareSDK.putDb(name, null);
        }
    }

    private static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static int resOf(Drawable d) {
        // Compares drawables by the resource they were created from.
        return shadowOf(d).getCreatedFromResId();
    }

    /** Whether the app has logged a request to the site (printUrl comes right before each post). */
    private static boolean sent(String site) {
        // Only requests whose sender calls printUrl appear here; the love posts in TopicFragment
        // and the collect helper below do not.
        return ShadowLog.getLogsForTag("HttpRequest").stream().anyMatch(l -> l.msg.contains(site));
    }

    /** Replies handled so far: every handler's super.onSuccess logs this line. */
    private static long replies() {
        // Counts successful replies to any request, not only to logins.
        return ShadowLog.getLogsForTag("JsonHttpResponseHandler").stream().filter(l -> l.msg.startsWith("onSuccess")).count();
    }

    /** The text of the AppMsg shown in the activity's content, or null. */
    private static String appMsg(Activity a) {
        // Looks up the view with android.R.id.message anywhere in the activity's window.
        TextView msg = a.findViewById(android.R.id.message);
        return msg == null ? null : msg.getText().toString();
    }

    private boolean loves(String uid, String kind, String id) {
        // Ids are held as JSON strings, so the id is matched as a string primitive; a numeric
        // entry would not match.
        return server.user(uid).getAsJsonArray(kind).contains(new JsonPrimitive(id));
    }

    // ---- login ----

    @Test
    public void emptyFieldsShowTheirMessageAndSendNothing() {
        // Each empty field gets its own fresh screen, so each message is read from a screen that
        // received only that input.
        LoginActivity login = loginScreen();
        type(login, "", "123456");
        assertEquals(str(R.string.login_account_empty), appMsg(login));
        LoginActivity second = loginScreen();
        type(second, "13800000001", "");
        assertEquals(str(R.string.login_password_empty), appMsg(second));
        // Neither attempt logged a login request.
        assertFalse(sent("user/loginUser.do"));
        assertFalse(second.isFinishing());

        // The screen stayed open after both messages, and the back icon closes it.
        second.findViewById(R.id.ivBack).performClick();
        assertTrue(second.isFinishing());
    }

    @Test
    public void wrongPasswordOrNoNetworkSaySoAndLeaveTheScreenOpenAndLoggedOut() {
        LoginActivity login = loginScreen();
        type(login, "13800000002", "123456");
        // Waiting for the single reply first means the message is checked only after the server's
        // refusal has been handled.
        waitFor(() -> replies() == 1);
        waitFor(() -> "账号或密码错误".equals(appMsg(login)));
        assertFalse(login.isFinishing());
        assertFalse(MyInfoBean.getInstance().isLogin());
        // A failed login stores no account row.
        assertEquals(0, DataSupport.count(AccountDb.class));

        LoginActivity noNetwork = loginScreen();
        // The network is cut before typing, so the login fails with the app's own failure text
        // instead of a server message.
        offline();
        type(noNetwork, "13800000002", "654321");
        waitFor(() -> str(R.string.login_fail).equals(appMsg(noNetwork)));
        assertFalse(noNetwork.isFinishing());
        assertFalse(MyInfoBean.getInstance().isLogin());
    }

    @Test
    public void leavingBeforeTheLoginAnswersStillLogsIn() {
        // Built through a controller so the screen can be paused, stopped and destroyed right
        // after the tap, before the reply arrives.
        ActivityController<LoginActivity> screen = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = screen.get();
        waitFor(() -> login.findViewById(R.id.tvLogin) != null);
        ((EditText) login.findViewById(R.id.etPhone)).setText("13800000002");
        ((EditText) login.findViewById(R.id.etPassword)).setText("654321");
        login.findViewById(R.id.tvLogin).performClick();
        screen.pause().stop().destroy();
        // The login state is still set after the screen is gone.
        waitFor(() -> MyInfoBean.getInstance().isLogin());
    }

    @Test
    public void rightPasswordLogsInSavesTheAccountAndTheNextStartRestoresIt() throws Exception {
        LoginActivity login = loginScreen();
        type(login, "13800000002", "654321");
        waitFor(login::isFinishing);
        // Result code 1 is the result TopicFragment.onActivityResult checks before applying a
        // pending love.
        assertEquals(1, shadowOf(login).getResultCode());
        MyInfoBean me = MyInfoBean.getInstance();
        assertTrue(me.isLogin());
        assertEquals("2", me.getUid());
        assertEquals("小晶", me.getName());
        assertEquals("0", me.getSex());
        assertEquals(20, me.getScore());
        assertEquals(2, me.getProductNum());
        assertEquals(1, me.getTopicNum());
        // The last saved account row carries the login flag and the typed account.
        AccountDb saved = DataSupport.findLast(AccountDb.class);
        assertTrue(saved.isLogin());
        assertEquals("13800000002", saved.getAccount());

        forgetMe();
        // After forgetMe, a fresh BootActivity start brings back the same profile, as the
        // following assertions check.
        Robolectric.buildActivity(BootActivity.class).setup();
        me = MyInfoBean.getInstance();
        assertTrue(me.isLogin());
        assertEquals("2", me.getUid());
        assertEquals("小晶", me.getName());
        // The server keeps the avatar as a path, while the app holds a full URL whose path without
        // its leading slash matches it: /uploads/a.png compares as uploads/a.png.
        assertEquals(server.user("2").get("avatar").getAsString(), new URL(me.getAvatar()).getPath().substring(1));
        assertEquals(2, me.getProductNum());
        assertEquals(1, me.getTopicNum());
    }

    @Test
    public void platformLoginsSignInAsThePlatformUserCreatedOnce() {
        LoginActivity none = loginScreen();
        // With no platform login stored, tapping Weibo sends nothing and the user stays logged
        // out.
        none.findViewById(R.id.tvWeibo).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(sent("user/loginUser.do"));
        assertFalse(none.isFinishing());
        assertFalse(MyInfoBean.getInstance().isLogin());

        // Parallel arrays covering Weibo, WeChat, QQ and then Weibo again; each entry expects the
        // server user type listed in types.
        String[] names = {SinaWeibo.NAME, Wechat.NAME, QQ.NAME, SinaWeibo.NAME};
        int[] taps = {R.id.tvWeibo, R.id.tvWechat, R.id.tvQQ, R.id.tvWeibo};
        String[] types = {"4", "2", "3", "4"};
        List<String> uids = new ArrayList<>();
        for (int i = 0; i < names.length; i++) {
            String name = names[i];
            // Only the WeChat user is female; the server stores f as sex 0 and m as 1.
            String gender = i == 1 ? "f" : "m";
            ShareSDK.putDb(name, new PlatformDb(name, "id-" + name, "nick " + name, "http://img.example/" + name + ".png", gender));
            LoginActivity login = loginScreen();
            login.findViewById(taps[i]).performClick();
            waitFor(login::isFinishing);
            assertEquals(1, shadowOf(login).getResultCode());
            MyInfoBean me = MyInfoBean.getInstance();
            uids.add(me.getUid());
            assertEquals("nick " + name, me.getName());
            JsonObject user = server.user(me.getUid());
            assertEquals(types[i], user.get("usertype").getAsString());
            assertEquals("id-" + name, user.get("account").getAsString());
            assertEquals("nick " + name, user.get("name").getAsString());
            assertEquals("http://img.example/" + name + ".png", user.get("avatar").getAsString());
            assertEquals(i == 1 ? "0" : "1", user.get("sex").getAsString());
        }
        // The first three platforms create three distinct users, none of them the existing users 1
        // and 2. The repeated Weibo login returns the first user instead of creating another.
        assertEquals(3, new HashSet<>(uids.subList(0, 3)).size());
        assertFalse(uids.contains("1") || uids.contains("2"));
        assertEquals(uids.get(0), uids.get(3));
    }

    // ---- the Me tab ----

    private static MeFragment meTab(MainActivity main) {
        ((FragmentTabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(2);
        // Idling the main looper lets the tab change commit its fragment before the lookup by
        // container id.
        shadowOf(Looper.getMainLooper()).idle();
        return (MeFragment) main.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
    }

    @Test
    public void loggedOutMeShowsTheDefaultAndTheAvatarOpensLogin() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View me = meTab(main).getView();
        ImageView avatar = me.findViewById(R.id.ivAvatar);
        // Logged out, the tab shows the default avatar and the no-user name, with the sex label
        // hidden.
        assertEquals(R.drawable.ic_avatar_default, resOf(avatar.getDrawable()));
        assertEquals(str(R.string.login_nouser), ((TextView) me.findViewById(R.id.tvName)).getText().toString());
        assertEquals(View.GONE, me.findViewById(R.id.tvSex).getVisibility());
        avatar.performClick();
        started(main, LoginActivity.class);
    }

    @Test
    public void loggedInMeShowsTheProfileUploadsAPickedAvatarAndOpensItsScreens() throws Exception {
        // The profile fields are set locally after login, so the tab shows known values.
        login("2", "13800000002");
        MyInfoBean info = MyInfoBean.getInstance();
        info.setName("小晶");
        info.setSex("0");
        info.setProductNum(2);
        info.setTopicNum(1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View me = meTab(main).getView();
        assertEquals("小晶", ((TextView) me.findViewById(R.id.tvName)).getText().toString());
        TextView sex = me.findViewById(R.id.tvSex);
        assertEquals(View.VISIBLE, sex.getVisibility());
        // Sex 0 displays as female, the same mapping the platform test expects.
        assertEquals(str(R.string.me_sex_female), sex.getText().toString());
        assertEquals(R.drawable.ic_sex_female, resOf(sex.getCompoundDrawables()[2]));
        ViewGroup tabs = (ViewGroup) ((ViewGroup) me.findViewById(R.id.tabIndicator)).getChildAt(0);
        // The first two tab headers show the product and topic counts in parentheses.
        assertEquals("(2)", ((TextView) tabs.getChildAt(0).findViewById(R.id.tvNum)).getText().toString());
        assertEquals("(1)", ((TextView) tabs.getChildAt(1).findViewById(R.id.tvNum)).getText().toString());

        // A 3 x 2 PNG is written to the app's album in DCIM; after the avatar tap, the test waits
        // until the avatar URL points into /uploads/.
        BufferedImage image = new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        File album = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), str(R.string.app_name));
        album.mkdirs();
        Files.write(new File(album, "face.png").toPath(), png.toByteArray());
        ImageView avatar = me.findViewById(R.id.ivAvatar);
        avatar.performClick();
        waitFor(() -> info.getAvatar() != null && info.getAvatar().contains("/uploads/"));
        // The shown bitmap is 3 pixels wide, the server's record matches the new avatar, and
        // downloading that avatar returns exactly the written bytes.
        assertEquals(3, ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth());
        assertEquals(server.user("2").get("avatar").getAsString(), new URL(info.getAvatar()).getPath().substring(1));
        assertArrayEquals(png.toByteArray(), new URL(info.getAvatar()).openStream().readAllBytes());

        // The settings, calendar and mall icons each start their own activity.
        me.findViewById(R.id.ivSetting).performClick();
        started(main, SettingActivity.class);
        me.findViewById(R.id.ivCalendar).performClick();
        started(main, SignActivity.class);
        me.findViewById(R.id.ivMall).performClick();
        started(main, MallActivity.class);
    }

    // ---- my products and my topics ----

    private static <T extends Fragment> T host(T fragment) {
        // A bare FragmentActivity hosts the fragment in its content view; commitNow makes getView
        // usable as soon as this method returns.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    private static GridView grid(Fragment f, int rows) {
        GridView grid = f.getView().findViewById(R.id.gvProduct);
        // Waits for both the adapter count and laid-out children, because heart reads the row
        // views.
        waitFor(() -> grid.getAdapter().getCount() == rows && grid.getChildCount() > 0);
        return grid;
    }

    private static ImageView heart(GridView grid, int row) {
        // The row index is a child index, so it matches the data row only while the grid is
        // scrolled to its first row.
        return grid.getChildAt(row).findViewById(R.id.ivLove);
    }

    @Test
    public void myProductsListUnloveReloveAndOpen() {
        login("2", "13800000002");
        // The love count of product 2 before the test, used to check that the server lowers it by
        // one.
        int loves = server.product("2").get("lovenum").getAsInt();
        MyProductFragment f = host(new MyProductFragment());
        GridView grid = grid(f, 2);
        assertEquals(View.GONE, f.getView().findViewById(R.id.emptyView).getVisibility());
        ImageView heart = heart(grid, 0);
        // User 2 has product 2 collected, so the first row starts with a filled heart.
        assertEquals(R.drawable.ic_me_love_selected, resOf(heart.getDrawable()));

        heart.performClick();
        // The icon flips at once, before the server answers; the test then waits for the server to
        // drop the love.
        assertEquals(R.drawable.ic_me_love_normal, resOf(heart.getDrawable()));
        waitFor(() -> !loves("2", "products", "2"));
        assertEquals(loves - 1, server.product("2").get("lovenum").getAsInt());
        heart.performClick();
        assertEquals(R.drawable.ic_me_love_selected, resOf(heart.getDrawable()));
        waitFor(() -> loves("2", "products", "2"));

        grid.performItemClick(grid.getChildAt(1), 1, 1);
        // The second row is product 5.
        assertEquals("5", started(f.getActivity(), ProductShowActivity.class).getStringExtra("id"));
    }

    /** Collects a product or a topic for the logged-in user through the app's request code. */
    private static void collect(String site, int id) {
        // Sets both the product id and the plain id to the same value, with status 0, the status
        // TopicFragment sends for a love. The empty host makes the post depend on the
        // crystalball.server property.
        HttpParamsBean bean = new HttpParamsBean();
        bean.setProductId(String.valueOf(id));
        bean.setId(String.valueOf(id));
        bean.setStatus(0);
        bean = new HttpRequest().pack(RuntimeEnvironment.getApplication(), bean);
        RequestParams params = new RequestParams();
        params.put("key", bean.getKey());
        params.put("p", bean.getValue());
        HttpRequest.post("", "service_ball/ball/", site, params, new JsonHttpResponseHandler());
    }

    /** Logs in user 1 with twelve items of a kind collected and shows the fragment's first ten. */
    private GridView twelveCollected(String site, String kind, Fragment f) {
        login("1", "13800000001");
        for (int id = 1; id <= 12; id++) {
            collect(site, id);
        }
        // The posts are asynchronous, so the test waits until the server holds all twelve before
        // the fragment loads.
        waitFor(() -> server.user("1").getAsJsonArray(kind).size() == 12);
        return grid(host(f), 10);
    }

    @Test
    public void myProductsLoadTheNextPageAtTheEndAgainAfterAFailureUntilAShortPage() {
        GridView grid = twelveCollected("goods/storegoods.do", "products", new MyProductFragment());
        dragAgainAfterAFailure(grid);
        waitFor(() -> grid.getAdapter().getCount() == 12);
        // Collect posts do not call printUrl, so the three logged requests are the fragment's own:
        // the first page, the failed second page and its retry.
        long asked = ShadowLog.getLogsForTag("HttpRequest").size();
        assertEquals(3, asked);
        // Another drag after the short page of two sends nothing.
        drag(grid);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(asked, ShadowLog.getLogsForTag("HttpRequest").size());
    }

    @Test
    public void myTopicsListUnloveAndOpen() {
        login("2", "13800000002");
        // User 2 has topic 1 collected; its server count must drop by one after the unlove.
        int loves = server.topic("1").get("lovenum").getAsInt();
        MyTopicFragment f = host(new MyTopicFragment());
        GridView grid = grid(f, 1);
        ImageView heart = heart(grid, 0);
        heart.performClick();
        assertEquals(R.drawable.ic_me_love_normal, resOf(heart.getDrawable()));
        waitFor(() -> !loves("2", "topics", "1"));
        assertEquals(loves - 1, server.topic("1").get("lovenum").getAsInt());

        grid.performItemClick(grid.getChildAt(0), 0, 0);
        assertEquals("1", started(f.getActivity(), DetailActivity.class).getStringExtra("id"));
    }

    @Test
    public void myTopicsAskAgainForAPageThatFailed() {
        GridView grid = twelveCollected("topic/storetopic.do", "topics", new MyTopicFragment());
        dragAgainAfterAFailure(grid);
        waitFor(() -> grid.getAdapter().getCount() == 12);
    }

    @Test
    public void emptyCollectionsShowTheEmptyView() {
        login("1", "13800000001");
        // User 1 starts with nothing collected, so both fragments show their empty view and hide
        // the grid.
        for (Fragment f : new Fragment[]{host(new MyProductFragment()), host(new MyTopicFragment())}) {
            View empty = f.getView().findViewById(R.id.emptyView);
            waitFor(() -> empty.getVisibility() == View.VISIBLE);
            assertEquals(View.GONE, f.getView().findViewById(R.id.gvProduct).getVisibility());
        }
    }
}
