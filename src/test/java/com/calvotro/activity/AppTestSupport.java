package com.calvotro.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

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
    static String nextServerUrl() {
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertTrue(intent.getComponent().getClassName().endsWith("WebViewActivity"));
        return intent.getStringExtra("SERVER_URL");
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }
}
