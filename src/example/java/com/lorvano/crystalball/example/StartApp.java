/*
 * Drives the app's launch path under Robolectric as a JUnit test that can also run from main.
 * start() boots BallServer on a free port and points the crystalball.server system property at it
 * before any activity is built. It then walks boot, guide and main activities: next() follows the
 * intent the previous activity started and pumps the main looper, and show() dumps each screen's
 * visible texts and a PNG. Each next() call relies on the previous step having started an
 * activity.
 */
package com.lorvano.crystalball.example;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorvano.crystalball.R;
import com.lorvano.crystalball.activity.BootActivity;

import crystalball.server.BallServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a user would: the backend stand-in on a free port, then BootActivity under
 * Robolectric; lets the splash pass, enters from the guide, and prints each activity reached with
 * its visible texts and a screenshot under target/start/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    public static void main(String[] args) {
        // The exit status is 0 only when every test in the class passed, so a shell script can
        // check the outcome.
        System.exit(JUnitCore.runClasses(StartApp.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        // Port 0 lets the server pick any free port, and the URL below is built from whatever
        // getPort() reports.
        BallServer server = BallServer.start(0);
        System.setProperty("crystalball.server", "http://127.0.0.1:" + server.getPort() + "/");
        Activity boot = Robolectric.buildActivity(BootActivity.class).setup().get();
        show(boot);
        // Advances the paused main looper's clock by one second so that messages posted for up to
        // that delay run before next() looks for a started intent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        Activity guide = next(boot);
        show(guide);
        ((ViewPager) guide.findViewById(R.id.viewpager)).setCurrentItem(3);
        guide.findViewById(R.id.tvEnter).performClick();
        Activity main = next(guide);
        show(main);
        server.stop();
    }

    /**
     * Takes the intent that from started last, loads its target class by name and runs it through
     * setup() (create, start, resume) with that intent, so extras reach the new activity. When
     * nothing was started, getNextStartedActivity returns null and the next line throws a
     * NullPointerException.
     */
    private static Activity next(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // 100 rounds of idle plus a 20 ms sleep give about two seconds of real time, so work
        // finishing on other threads can post back to the main looper and be run by idle().
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return activity;
    }

    /**
     * Prints the simple class name followed by each visible non-empty text in tree order, as in
     * "MainActivity: [a] [b]", then draws the decor view into a bitmap of its current size. The
     * view must already be laid out, because createBitmap rejects a width or height of 0.
     */
    private static void show(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collect(root, texts);
        System.out.println(activity.getClass().getSimpleName() + ":" + texts);
        File dir = new File("target/start");
        // The path is relative to the process working directory, and mkdirs does nothing when the
        // folder already exists, so screenshots from earlier runs are overwritten.
        dir.mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        File png = new File(dir, activity.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  screenshot: " + png.getPath());
    }

    /**
     * Depth-first walk. A view that is INVISIBLE or GONE is skipped together with its whole
     * subtree.
     */
    private static void collect(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(" [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
