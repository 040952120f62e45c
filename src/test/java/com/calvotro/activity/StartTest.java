/*
 * Launches ServersListActivity again and again, changing Prefs and the database between launches,
 * and reads each launch's URL with nextServerUrl. State piles up in order, so the current server
 * must win while LAST_SERVER_URL is still set.
 */
package com.calvotro.activity;

import static com.calvotro.activity.AppTestSupport.db;
import static com.calvotro.activity.AppTestSupport.launchIntent;
import static com.calvotro.activity.AppTestSupport.nextServerUrl;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.calvotro.model.ModelItemServer;
import com.pixplicity.easyprefs.library.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensNotificationUrlElseCurrentServerElseLastServerUrlElseDefault() throws Exception {
        Robolectric.buildActivity(ServersListActivity.class,
                launchIntent().putExtra("URL_FROM_NOTIFICATION", "http://push.example/a")).setup();
        assertEquals("http://push.example/a", nextServerUrl());

        Prefs.putString("LAST_SERVER_URL", "http://last.example/");
        Robolectric.buildActivity(ServersListActivity.class, launchIntent()).setup();
        assertEquals("http://last.example/", nextServerUrl());

        ModelItemServer current = new ModelItemServer();
        current.setUrl("http://current.example/");
        current.setId(db(dao -> dao.insert(current)));
        Prefs.putLong("current_server_id", current.getId());
        Robolectric.buildActivity(ServersListActivity.class, launchIntent()).setup();
        assertEquals("http://current.example/", nextServerUrl());
        // Only the row is deleted; current_server_id still holds its id, so the default launch
        // below also shows that a stale id with no row is passed over.
        db(dao -> { dao.delete(current); return null; });

        Prefs.remove("LAST_SERVER_URL");
        ActivityController<ServersListActivity> controller =
                Robolectric.buildActivity(ServersListActivity.class, launchIntent()).setup();
        assertEquals("https://webapp.example/app.htm", nextServerUrl());

        // A notification URL delivered through newIntent to the running screen is opened as well.
        controller.newIntent(new Intent().putExtra("URL_FROM_NOTIFICATION", "http://push.example/b"));
        assertEquals("http://push.example/b", nextServerUrl());
    }
}
