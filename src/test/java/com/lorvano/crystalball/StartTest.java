/*
 * Drives the app's launch under Robolectric: the boot screen opens nothing at first, and after a
 * second it starts either the guide or the main screen. Which one depends on whether the "init"
 * flag in the "default" preferences is set. Any saved account record is loaded into the MyInfoBean
 * singleton at that point. saveAccount must run before boot(), because the boot screen reads the
 * preferences and the account table as it starts. The remaining tests check the guide's page dots
 * and its enter button, then the main screen's tabs and the pager inside its first tab.
 */
package com.lorvano.crystalball;

import android.content.Context;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.view.ViewPager;
import android.widget.LinearLayout;

import com.lorvano.crystalball.activity.BootActivity;
import com.lorvano.crystalball.activity.GuideActivity;
import com.lorvano.crystalball.activity.MainActivity;
import com.lorvano.crystalball.bean.MyInfoBean;
import com.lorvano.crystalball.db.AccountDb;
import com.lorvano.crystalball.fragment.ExploreFragment;
import com.lorvano.crystalball.fragment.HotFragment;
import com.lorvano.crystalball.fragment.MainFragment;
import com.lorvano.crystalball.fragment.MeFragment;
import com.lorvano.crystalball.fragment.TopicFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The splash, the guide and the main window. */
public class StartTest extends AppTest {

    /**
     * Builds and starts the boot screen and requires that it starts nothing at once. It then moves
     * the main looper's clock on by one second so the delayed step runs, and by then the screen
     * must be finishing; the caller checks which screen was started.
     */
    private BootActivity boot() {
        BootActivity boot = Robolectric.buildActivity(BootActivity.class).setup().get();
        assertNull(shadowOf(boot).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(boot.isFinishing());
        return boot;
    }

    private static void saveAccount(boolean login) {
        // With "init" set, boot skips the guide and goes to the main screen, as in both
        // saved-account tests.
        RuntimeEnvironment.getApplication().getSharedPreferences("default", Context.MODE_PRIVATE)
                .edit().putBoolean("init", true).commit();
        AccountDb db = new AccountDb();
        db.setAccount("13800000002");
        db.setUid("2");
        db.setName("小晶");
        db.setLogin(login);
        db.setScore(20);
        db.setProductNum(2);
        // Stored before boot reads it; with login false the record still exists, yet MyInfoBean
        // stays logged out with a null uid.
        db.save();
    }

    @Test
    public void firstRunOpensTheGuide() {
        started(boot(), GuideActivity.class);
        assertFalse(MyInfoBean.getInstance().isLogin());
    }

    @Test
    public void savedLoginIsRestoredAndMainOpens() {
        saveAccount(true);
        started(boot(), MainActivity.class);
        MyInfoBean me = MyInfoBean.getInstance();
        assertTrue(me.isLogin());
        assertEquals("2", me.getUid());
        assertEquals("小晶", me.getName());
        assertEquals(20, me.getScore());
        assertEquals(2, me.getProductNum());
    }

    @Test
    public void savedLogoutStaysLoggedOut() {
        saveAccount(false);
        started(boot(), MainActivity.class);
        assertFalse(MyInfoBean.getInstance().isLogin());
        assertNull(MyInfoBean.getInstance().getUid());
    }

    @Test
    public void guideDotFollowsThePageAndEnterOpensMain() {
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        LinearLayout dots = guide.findViewById(R.id.dotLayout);
        // There are four dots, and the enabled one marks the current page: selecting page 2 moves
        // enabled from dot 0 to dot 2.
        assertEquals(4, dots.getChildCount());
        assertTrue(dots.getChildAt(0).isEnabled());
        ((ViewPager) guide.findViewById(R.id.viewpager)).setCurrentItem(2);
        assertFalse(dots.getChildAt(0).isEnabled());
        assertTrue(dots.getChildAt(2).isEnabled());

        guide.findViewById(R.id.tvEnter).performClick();
        // Entering must store the "init" flag, so a later boot opens the main screen rather than
        // the guide.
        assertTrue(guide.getSharedPreferences("default", Context.MODE_PRIVATE).getBoolean("init", false));
        started(guide, MainActivity.class);
        assertTrue(guide.isFinishing());
    }

    @Test
    public void mainShowsItsThreeTabs() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        FragmentTabHost tabs = main.findViewById(android.R.id.tabhost);
        Class<?>[] expected = {MainFragment.class, ExploreFragment.class, MeFragment.class};
        for (int i = 0; i < expected.length; i++) {
            tabs.setCurrentTab(i);
            // Idles the looper so the tab switch's pending fragment transaction commits before the
            // container is queried.
            shadowOf(Looper.getMainLooper()).idle();
            Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
            assertEquals(expected[i], shown.getClass());
        }
        tabs.setCurrentTab(0);
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pages = main.findViewById(R.id.tabContent);
        // The first tab holds a two-page pager; its HotFragment and TopicFragment are awaited with
        // waitFor rather than checked at once.
        assertEquals(2, pages.getAdapter().getCount());
        waitFor(() -> main.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof HotFragment)
                && main.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof TopicFragment));
    }
}
