package com.calvotro.activity;

import static com.calvotro.activity.AppTestSupport.launchIntent;
import static com.calvotro.activity.AppTestSupport.nextServerUrl;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.pixplicity.easyprefs.library.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensNotificationUrlElseLastServerUrlElseDefault() {
        Robolectric.buildActivity(ServersListActivity.class,
                launchIntent().putExtra("URL_FROM_NOTIFICATION", "http://push.example/a")).setup();
        assertEquals("http://push.example/a", nextServerUrl());

        Prefs.putString("LAST_SERVER_URL", "http://last.example/");
        Robolectric.buildActivity(ServersListActivity.class, launchIntent()).setup();
        assertEquals("http://last.example/", nextServerUrl());

        Prefs.remove("LAST_SERVER_URL");
        ActivityController<ServersListActivity> controller =
                Robolectric.buildActivity(ServersListActivity.class, launchIntent()).setup();
        assertEquals("http://webapp.example/app.htm", nextServerUrl());

        controller.newIntent(new Intent().putExtra("URL_FROM_NOTIFICATION", "http://push.example/b"));
        assertEquals("http://push.example/b", nextServerUrl());
    }
}
