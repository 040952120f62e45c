/*
 * Robolectric test that boots the app through its launcher activity and renders the first screen
 * into target/servers-list.png. It then builds the next activity the app starts and prints the URL
 * its WebView loaded. The test depends on the launch activity starting another activity on its
 * own, which may happen only after background work, hence the polling loop.
 */
package com.calvotro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as Android does, from the package's launch intent, with Robolectric as its host:
 * mvn -q test -Dtest=StartApp [-Durl=http://host/page, handed on as URL_FROM_NOTIFICATION].
 * Prints the screen shown and the URL that the web screen loads, and saves the list as a PNG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Putting the extra on the launch intent exercises the notification path without a real
        // notification.
        if (System.getProperty("url") != null) {
            launch.putExtra("URL_FROM_NOTIFICATION", System.getProperty("url"));
        }
        Activity list = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // Running the queued main-looper tasks lets posted work finish before the screen is drawn.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println(app.getClass().getSimpleName() + " shows " + list.getClass().getSimpleName());

        View root = list.getWindow().getDecorView();
        // setup has already laid out the decor view, so it has the emulated screen's size, and
        // NATIVE graphics mode makes draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/servers-list.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved target/servers-list.png");

        // Polls for up to about 10 seconds (1000 rounds of 10 ms), idling the looper each round so
        // that results posted from background threads are delivered.
        for (int i = 0; i < 1000 && shadowOf(app).peekNextStartedActivity() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Intent next = shadowOf(app).getNextStartedActivity();
        Activity web = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        WebView webView = web.findViewById(R.id.webView);
        System.out.println(web.getClass().getSimpleName() + " loads " + shadowOf(webView).getLastLoadedUrl());
    }
}
