package com.lorvano.crystalball;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.EditText;

import com.lorvano.crystalball.activity.LoginActivity;
import com.lorvano.crystalball.bean.MyInfoBean;

import crystalball.server.BallServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Base of the app's tests: a fresh backend stand-in per test, the app pointed at it, logged out. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    private static final String NOWHERE = "http://127.0.0.1:1";
    protected BallServer server;

    @Before
    public void startServer() throws Exception {
        server = BallServer.start(0);
        online();
        forgetMe();
    }

    /** Points the app at the backend stand-in. */
    protected void online() {
        System.setProperty("crystalball.server", "http://127.0.0.1:" + server.getPort() + "/");
    }

    /** Points the app at a closed port, so its requests fail as without a network, until online(). */
    protected static void offline() {
        System.setProperty("crystalball.server", NOWHERE + "/");
    }

    /** Drops the shared MyInfoBean, as a new process starts without one. */
    protected static void forgetMe() throws Exception {
        Field shared = MyInfoBean.class.getDeclaredField("myInfoBean");
        shared.setAccessible(true);
        shared.set(null, null);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Idles the main looper until the condition holds; fails after 5 s. */
    protected static void waitFor(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Idles the app for 300 ms, so that replies parsed off the main thread are handled. */
    protected static void pause() {
        long end = System.currentTimeMillis() + 300;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /**
     * Requests sent offline whose failure has been handled: every handler's super.onFailure logs a
     * line with its error. A late failure of an earlier test's request names another port.
     */
    protected static long failures() {
        return ShadowLog.getLogsForTag("JsonHttpResponseHandler").stream()
                .filter(l -> l.msg.startsWith("onFailure") && String.valueOf(l.throwable).contains(NOWHERE + " ")).count();
    }

    /** Drags the list upward as a finger would, towards its end. */
    protected static void drag(AbsListView list) {
        long t = SystemClock.uptimeMillis();
        float x = list.getWidth() / 2f;
        float y = list.getHeight() - 10;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 20; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y - i * 200, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, x, y - 4000, 0));
    }

    /** Drags the list to its end without a network, then from its top to its end again with one. */
    protected void dragAgainAfterAFailure(AbsListView list) {
        offline();
        drag(list);
        waitFor(() -> failures() == 1);
        online();
        list.setSelection(0);
        pause();
        drag(list);
    }

    /** Logs in as a user of the data file, as a finished login leaves MyInfoBean. */
    protected static void login(String uid, String account) {
        MyInfoBean me = MyInfoBean.getInstance();
        me.setUid(uid);
        me.setAccount(account);
        me.setLogin(true);
    }

    /** Opens LoginActivity and waits for its login page. */
    protected static LoginActivity loginScreen() {
        LoginActivity login = open(LoginActivity.class, new Intent());
        waitFor(() -> login.findViewById(R.id.tvLogin) != null);
        return login;
    }

    /** Types the account and password on the login page and taps Login. */
    protected static void type(Activity a, String account, String password) {
        ((EditText) a.findViewById(R.id.etPhone)).setText(account);
        ((EditText) a.findViewById(R.id.etPassword)).setText(password);
        a.findViewById(R.id.tvLogin).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The types of the click events the service kept, sorted: each is its own post, so they arrive in any order. */
    protected List<String> eventTypes() {
        return server.events().stream().map(e -> e.get("type").getAsString()).sorted().collect(Collectors.toList());
    }

    /** Asserts the activity started next from {@code from} and returns its intent. */
    protected static Intent started(Activity from, Class<? extends Activity> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Builds and shows the activity for an intent, as the system would start it. */
    protected static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
