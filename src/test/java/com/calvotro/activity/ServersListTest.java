/*
 * Drives ServersListActivity under Robolectric as a user would. Each test seeds rows through the
 * db helper before calling start, so the first load sees those rows. start launches the screen,
 * keeps it in activity and list, and waits for the row count. Actions go to the add button, to the
 * dialog found by its fragment tag, to a row's swipe menu or to the row itself. Checks read row
 * text from the adapter, rows from the database and keys from Prefs, and use waitFor wherever a
 * result can come after the action returns.
 */
package com.calvotro.activity;

import static com.calvotro.activity.AppTestSupport.db;
import static com.calvotro.activity.AppTestSupport.findByText;
import static com.calvotro.activity.AppTestSupport.launchIntent;
import static com.calvotro.activity.AppTestSupport.nextServerUrl;
import static com.calvotro.activity.AppTestSupport.swipe;
import static com.calvotro.activity.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calvotro.R;
import com.calvotro.model.ModelItemServer;
import com.pixplicity.easyprefs.library.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Calendar;
import java.util.List;

/**
 * Jobs 2 to 6: the server list, driven as a user drives it, over the app's database on disk.
 */
@RunWith(RobolectricTestRunner.class)
public class ServersListTest {

    private ServersListActivity activity;
    private ListView list;

    /**
     * Clearing first drops the seconds and milliseconds of the current moment, so time(2026,
     * Calendar.JANUARY, 20, 12, 0) is exactly noon that day in the default zone; months are
     * Calendar's zero-based constants.
     */
    private static long time(int year, int month, int day, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month, day, hour, minute);
        return calendar.getTimeInMillis();
    }

    /**
     * The value the insert returns is kept as the id, which later tests compare with rows read
     * back from the database.
     */
    private static ModelItemServer server(String title, String url, long lastSeen) throws Exception {
        ModelItemServer model = new ModelItemServer();
        model.setTitle(title);
        model.setUrl(url);
        model.lastSeen = lastSeen;
        model.setId(db(dao -> dao.insert(model)));
        return model;
    }

    /**
     * The URL the launch opens is read and dropped, so tests that call nextServerUrl later expect
     * the one their own action opens; the count is polled because the list may fill after setup
     * returns.
     */
    private void start(int rows) throws Exception {
        activity = Robolectric.buildActivity(ServersListActivity.class, launchIntent()).setup().get();
        nextServerUrl();
        list = activity.findViewById(R.id.listView);
        waitFor(() -> list.getCount() == rows);
    }

    /**
     * A fresh view with nothing to reuse can read any position, whether laid out or not; with the
     * stub list this is its wrapper row, which still holds the text views.
     */
    private String rowText(int position, int id) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * A leftward swipe across the row's middle, from 90% to 20% of the width (432 to 96 px at 480
     * px wide), opens that row's menu in the stub list; the button is then found by its title.
     */
    private void tapMenuItem(int position, int title) throws Exception {
        View row = list.getChildAt(position);
        swipe(list, list.getWidth() * 0.9f, list.getWidth() * 0.2f, row.getTop() + row.getHeight() / 2f);
        findByText(list.getChildAt(position), activity.getString(title)).performClick();
        waitFor(() -> true);
    }

    /**
     * Returns null until the fragment is added and has its dialog, so waitFor can poll it.
     */
    private AlertDialog dialog() {
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("2");
        return fragment == null ? null : (AlertDialog) fragment.getDialog();
    }

    private void submit(String title, String url) {
        ((EditText) dialog().findViewById(R.id.input_server_title)).setText(title);
        ((EditText) dialog().findViewById(R.id.input_server_url)).setText(url);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** The adapter's clock is Robolectric's here, set to a fixed day. */
    @Test
    @Config(instrumentedPackages = "com.calvotro.activity.ServersListAdapter")
    public void listsNewestFirstWithLastSeenByAge() throws Exception {
        // Now is noon on 20 January 2026; rows go in out of date order, so the order checked below
        // shows the list sorts by lastSeen, newest first.
        SystemClock.setCurrentTimeMillis(time(2026, Calendar.JANUARY, 20, 12, 0));
        server("years ago", "http://a.example/", time(2023, Calendar.MARCH, 1, 10, 0));
        server("today", "http://b.example/", time(2026, Calendar.JANUARY, 20, 9, 30));
        server("weeks ago", "http://c.example/", time(2025, Calendar.DECEMBER, 20, 10, 0));
        server("this year", "http://d.example/", time(2026, Calendar.JANUARY, 5, 10, 0));
        start(4);

        assertEquals("today", rowText(0, R.id.title));
        assertEquals("http://b.example/", rowText(0, R.id.url));
        // Each time ends in a space and its form follows age: time only for today, day and month
        // for earlier this month, month and year for a month back, full date and time for years
        // back.
        assertEquals("09:30 ", rowText(0, R.id.time));
        assertEquals("05 January 10:00 ", rowText(1, R.id.time));
        assertEquals("Dec 2025 ", rowText(2, R.id.time));
        assertEquals("01.03.2023 10:00 ", rowText(3, R.id.time));
    }

    @Test
    public void addsServerThroughDialogAndOpensIt() throws Exception {
        start(0);
        activity.findViewById(R.id.add_server).performClick();
        waitFor(() -> dialog() != null && dialog().isShowing());
        // The spaces around both values must be trimmed before the server is saved and shown.
        submit("  Shop ", "https://shop.example/app ");

        waitFor(() -> list.getCount() == 1);
        assertEquals("Shop", rowText(0, R.id.title));
        assertEquals("https://shop.example/app", nextServerUrl());
        List<ModelItemServer> rows = db(dao -> dao.loadAll());
        assertEquals(1, rows.size());
        assertEquals("https://shop.example/app", rows.get(0).getUrl());
        // The new row's id must become current_server_id.
        waitFor(() -> Prefs.getLong("current_server_id", -1) == rows.get(0).getId());
    }

    @Test
    public void dialogRefusesEmptyTitleAndBadAddresses() throws Exception {
        start(0);
        activity.findViewById(R.id.add_server).performClick();
        waitFor(() -> dialog() != null);
        // A blank title goes with each refused address: empty, ftp, a scheme without a host, no
        // scheme, and a javascript: URL.
        for (String url : new String[] {"", "ftp://files.example/", "http://", "shop.example", "javascript:alert(1)"}) {
            submit(" ", url);
            assertTrue(dialog().isShowing());
            assertNotNull(((EditText) dialog().findViewById(R.id.input_server_title)).getError());
            assertEquals(activity.getString(R.string.error_enter_server_address),
                    ((EditText) dialog().findViewById(R.id.input_server_url)).getError());
        }
        assertTrue(db(dao -> dao.loadAll()).isEmpty());
    }

    @Test
    public void editsServerFromSwipeMenu() throws Exception {
        ModelItemServer model = server("Old", "http://old.example/", 1000);
        start(1);
        tapMenuItem(0, R.string.edit_server);
        assertEquals("Old", ((EditText) dialog().findViewById(R.id.input_server_title)).getText().toString());
        submit("New", "http://new.example/");

        waitFor(() -> "New".equals(rowText(0, R.id.title)));
        // The same id with the new URL shows the edit updated the row in place; a checked
        // exception from db is rethrown to fail the test.
        waitFor(() -> {
            try {
                ModelItemServer row = db(dao -> dao.loadAll()).get(0);
                return row.getId() == model.getId() && "http://new.example/".equals(row.getUrl());
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void deletesServerFromSwipeMenuForGood() throws Exception {
        // Keep is seen later, so newest first puts Drop at position 1.
        server("Keep", "http://keep.example/", 2000);
        server("Drop", "http://drop.example/", 1000);
        start(2);
        tapMenuItem(1, R.string.remove_server);

        waitFor(() -> list.getCount() == 1);
        assertEquals("Keep", rowText(0, R.id.title));
        // A fresh launch reloads the list, which shows the removal reached the database.
        start(1);
        assertEquals("Keep", rowText(0, R.id.title));
    }

    @Test
    public void opensTappedServerAndBackReopensLastUrl() throws Exception {
        ModelItemServer model = server("Shop", "http://shop.example/", 1000);
        start(1);
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals("http://shop.example/", nextServerUrl());
        waitFor(() -> Prefs.getLong("current_server_id", -1) == model.getId());
        waitFor(() -> {
            try {
                // Opening the server must move lastSeen past the seeded 1000.
                return db(dao -> dao.loadAll()).get(0).getLastSeen() > 1000;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });

        activity.findViewById(R.id.btn_back).performClick();
        assertEquals("http://shop.example/", nextServerUrl());

        // A NEW_SERVER_URL broadcast is saved under LAST_SERVER_URL, and back then opens that URL
        // rather than the server's address.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(
                new Intent("NEW_SERVER_URL").putExtra("SERVER_URL", "http://shop.example/cart"));
        waitFor(() -> "http://shop.example/cart".equals(Prefs.getString("LAST_SERVER_URL", null)));
        activity.findViewById(R.id.btn_back).performClick();
        assertEquals("http://shop.example/cart", nextServerUrl());
    }
}
