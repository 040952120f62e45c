package com.calvotro.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvotro.CalvoTroApp;
import com.calvotro.dao.DaoModelItemServer;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

/**
 * What the job tests share: the app's launch intent, the started activity's URL, and waiting for
 * the app's background work (AsyncTask.execute runs on real threads here).
 */
class AppTestSupport {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static Intent launchIntent() {
        return app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
    }

    /** The SERVER_URL of the next activity started, which must be the web screen. */
    static String nextServerUrl() throws InterruptedException {
        waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertTrue(intent.getComponent().getClassName().endsWith("WebViewActivity"));
        return intent.getStringExtra("SERVER_URL");
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; ; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", i < 1000);
            Thread.sleep(10);
        }
    }

    /** Runs a query off the main thread, as Room demands, and returns its result. */
    static <T> T db(Function<DaoModelItemServer, T> query) throws Exception {
        DaoModelItemServer dao = CalvoTroApp.getInstance().getAppDatabase().modelItemServerDao();
        Callable<T> call = () -> query.apply(dao);
        return Executors.newSingleThreadExecutor().submit(call).get();
    }

    /** A finger's swipe across view from (fromX, y) to (toX, y). */
    static void swipe(View view, float fromX, float toX, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, toX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, toX, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The shown view under root whose text is text, as a user finds it on the screen. */
    static View findByText(View root, String text) {
        if (root instanceof TextView && root.isShown() && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findByText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
