/*
 * Lists the saved servers and opens the chosen one's URL in WebViewActivity. The list is loaded
 * from Room on a background thread, ordered with the most recently opened first. Swiping a row
 * offers edit and delete, and tapping a row opens it. Additions and edits come back through the
 * DialogEditServer listener and are written to the database off the main thread. The last opened
 * URL is held in lastUrl and in Prefs, and it is updated by local broadcasts; it decides whether
 * the back button is shown and what opens at start.
 */
package com.calvotro.activity;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.pixplicity.easyprefs.library.Prefs;
import com.calvotro.R;
import com.calvotro.CalvoTroApp;
import com.calvotro.dialog.DialogEditServer;
import com.calvotro.model.ModelItemServer;
import com.calvotro.service.AppDatabase;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ServersListActivity extends AppCompatActivity implements DialogEditServer.EditServerListener {

    /**
     * Key under which lastUrl is saved; on recreation, its presence stops the initial URL from
     * opening again.
     */
    private static final String BUNDLE_LAST_URL = "bundle_last_url";
    /**
     * Prefs key holding the id of the last opened server, which loadInitialUrl uses to reopen it.
     */
    private static final String PREFS_KEY_CURRENT_SERVER_ID = "current_server_id";

    private static final String TAG = ServersListActivity.class.getName();

    /**
     * Model picked through the swipe edit action, kept until the dialog reports back.
     * onSubmitServerEdition looks the model up by id when this field is null or holds a different
     * id.
     */
    private ModelItemServer editableModel;

    private SwipeMenuListView swipeMenuListView;
    private ServersListAdapter adapter;
    private Button btnBack;
    private Button btnAddServer;
    private String lastUrl;
    private AppDatabase appDatabase;

    /**
     * Handles NEW_SERVER_URL local broadcasts, which are registered in onCreate and unregistered
     * in onDestroy. It records the URL in lastUrl and also in Prefs under LAST_SERVER_URL, which
     * loadInitialUrl falls back to.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String serverUrl = intent.getStringExtra("SERVER_URL");
            if (serverUrl != null) {
                lastUrl = serverUrl;
                Prefs.putString("LAST_SERVER_URL", lastUrl);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_servers_list);

        appDatabase = CalvoTroApp.getInstance().getAppDatabase();

        TextView appVersionView = findViewById(R.id.app_version);
        appVersionView.setText("version: 1.43");

        btnBack = findViewById(R.id.btn_back);
        btnAddServer = findViewById(R.id.add_server);

        // The smaller second line is written as HTML and rendered by Html.fromHtml.
        Spanned addTxt = Html.fromHtml(getResources().getString(R.string.btn_add_new_server) + "<br/><small>"
                + getResources().getString(R.string.btn_add_new_server_small) + "</small>");
        btnAddServer.setText(addTxt);

        Spanned backTxt = Html.fromHtml(getResources().getString(R.string.btn_back) + "<br/><small>"
                + getResources().getString(R.string.btn_back_small) + "</small>");
        btnBack.setText(backTxt);

        // Passing only lastUrl reopens the last page without touching any server; onResume hides
        // this button while lastUrl is null.
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showWebViewWithServer(null, lastUrl);
            }
        });
        btnAddServer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showServerDialog(null);
            }
        });


        // When R.bool.isTabled is false, the activity is locked to portrait; a failure here is
        // only logged.
        if (!getResources().getBoolean(R.bool.isTabled)) {
            try {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        adapter = new ServersListAdapter(this);
        swipeMenuListView = findViewById(R.id.listView);
        swipeMenuListView.setAdapter(adapter);

        // Every row gets the same two actions, edit at index 0 and delete at index 1, and the
        // click listener below switches on those indices.
        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                int textSize = getResources().getInteger(R.integer.text_size_slide_item);
                SwipeMenuItem openItem = new SwipeMenuItem(getApplicationContext());
                openItem.setBackground(new ColorDrawable(getResources().getColor(R.color.colorItemEdit)));
                openItem.setWidth(dp2px(90));
                openItem.setIcon(R.drawable.ic_edit);
                openItem.setTitleColor(Color.WHITE);
                openItem.setTitle(R.string.edit_server);
                openItem.setTitleSize(textSize);
                menu.addMenuItem(openItem);

                SwipeMenuItem deleteItem = new SwipeMenuItem(getApplicationContext());

                deleteItem.setBackground(new ColorDrawable(getResources().getColor(R.color.colorItemDelete)));
                deleteItem.setWidth(dp2px(90));
                deleteItem.setIcon(R.drawable.ic_delete);
                deleteItem.setTitleColor(Color.WHITE);
                deleteItem.setTitle(R.string.remove_server);
                deleteItem.setTitleSize(textSize);
                menu.addMenuItem(deleteItem);
            }
        };
// set creator
        swipeMenuListView.setMenuCreator(creator);
        swipeMenuListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                ModelItemServer model = adapter.getModelByIndex(position);
                // A delete removes the row from the adapter immediately, while the database delete
                // runs in the background.
                switch (index) {
                    case 0:
                        editableModel = model;
                        showServerDialog(model);
                        break;
                    case 1:
                        deleteItemFromDB(model);
                        adapter.remove(model);
                        break;
                }
                return false;
            }
        });
        swipeMenuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ModelItemServer model = adapter.getModelByIndex(position);
                showWebViewWithServer(model, null);
            }
        });

        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver,
                new IntentFilter("NEW_SERVER_URL"));

        // The saved URL only acts as a flag. When a previous instance had opened something, the
        // initial URL is not opened again on recreation. It is opened once the list is loaded, as
        // the stored current server is looked up in it.
        boolean openInitialUrl = savedInstanceState == null || savedInstanceState.getString(BUNDLE_LAST_URL) == null;
        // Opening the list cancels all of this app's notifications that are showing.
        removeAllNotifications();

        restoreListFromDB(openInitialUrl);
    }

    /**
     * Loads every server on a background thread, sorts them by lastSeen in descending order (for
     * example 500, 300, 100) and fills the adapter. Only after that is loadInitialUrl run on the
     * UI thread, because it searches the adapter.
     */
    private void restoreListFromDB(final boolean openInitialUrl) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                List<ModelItemServer> list = appDatabase.modelItemServerDao().loadAll();
                Collections.sort(list, new Comparator<ModelItemServer>() {
                    @Override
                    public int compare(ModelItemServer o1, ModelItemServer o2) {
                        // Comparing the values instead of subtracting them keeps large long
                        // timestamps from overflowing an int result.
                        if (o1.getLastSeen() == o2.getLastSeen()) return 0;
                        return o1.getLastSeen() > o2.getLastSeen() ? -1 : 1;
                    }
                });
                adapter.add(list);
                if (openInitialUrl) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadInitialUrl();
                        }
                    });
                }
            }
        });
    }

    private void updateItemInDB(final ModelItemServer model) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                appDatabase.modelItemServerDao().update(model);
            }
        });
    }

    private void insertItemInDB(final ModelItemServer model) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // insert returns the new row id, which is stored before the model is listed and
                // opened, so later updates and the current-server pref use the real id.
                model.setId(appDatabase.modelItemServerDao().insert(model));
                adapter.add(model);
                showWebViewWithServer(model, null);
            }
        });
    }

    private void deleteItemFromDB(final ModelItemServer model) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                appDatabase.modelItemServerDao().delete(model);
            }
        });
    }

    private void removeItemFromDB(final ModelItemServer model) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                appDatabase.modelItemServerDao().delete(model);
            }
        });
    }

    /**
     * Tries, in order: a URL from a notification, the stored current server if it is still in the
     * list, then LAST_SERVER_URL; when all of these are null, showWebViewWithServer falls back to
     * its default. With an empty list, the stored server id is dropped because no entry can match
     * it.
     */
    private void loadInitialUrl() {
        String urlFromNotification = getIntent().getStringExtra("URL_FROM_NOTIFICATION");
        if (urlFromNotification != null) {
            showWebViewWithServer(null, urlFromNotification);
        } else if (!adapter.isEmpty()) {
            long serverId = Prefs.getLong(PREFS_KEY_CURRENT_SERVER_ID, -1L);
            // The default of -1, and any other non-positive id, skips the lookup.
            if (serverId > 0) {
                ModelItemServer server = adapter.findById(serverId);
                if (server != null) {
                    showWebViewWithServer(server, null);
                    return;
                }
            }
            showWebViewWithServer(null, Prefs.getString("LAST_SERVER_URL", null));
        } else {
            Prefs.remove(PREFS_KEY_CURRENT_SERVER_ID);
            showWebViewWithServer(null, Prefs.getString("LAST_SERVER_URL", null));
        }
    }

    private void removeAllNotifications() {
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancelAll();
        }
    }

    /**
     * While the activity is already running, a notification URL is opened directly; new intents
     * without one are ignored.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String urlFromNotification = intent.getStringExtra("URL_FROM_NOTIFICATION");
        if (urlFromNotification != null) {
            showWebViewWithServer(null, urlFromNotification);
        }
    }

    /**
     * An explicit url takes priority and leaves any server untouched. With only a server, its url
     * is used, and in the background that server becomes the current one in Prefs and its lastSeen
     * is stamped and saved. With neither, or a server without a url, a fixed default opens.
     * lastUrl ends up holding whatever was opened.
     */
    private void showWebViewWithServer(final ModelItemServer server, String url) {
        if (url == null) {
            if (server != null) {
                url = server.url;

                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        Prefs.putLong(PREFS_KEY_CURRENT_SERVER_ID, server.id);
                        server.lastSeen = System.currentTimeMillis();
                        adapter.updateUI();
                        updateItemInDB(server);
                    }
                });
            }
            if (url == null) {
                url = "https://webapp.example/app.htm";
            }
        }
        lastUrl = url;
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("SERVER_URL", url);
        startActivity(intent);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving lastUrl lets onCreate tell on recreation that a page had already been shown.
        if (outState != null) {
            outState.putString(BUNDLE_LAST_URL, lastUrl);
        }
    }

    @Override
    protected void onRestoreInstanceState(@Nullable Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Back is only logged and super is not called, so pressing back never finishes this activity.
     */
    @Override
    public void onBackPressed() {
        Log.i(TAG, "onBackPressed");
    }

    /**
     * For example, 90 dp at density 2.0 gives 180 px; the cast truncates any fraction.
     */
    private int dp2px(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /**
     * A null server opens the dialog as a new entry with id -1, and onSubmitServerEdition treats
     * any negative id as an insert.
     */
    public void showServerDialog(ModelItemServer server) {
        if (server == null) {
            server = new ModelItemServer();
            server.setTitle("");
            server.setUrl("");
            server.setId(-1);
        }
        Bundle args = new Bundle();
        args.putLong("id", server.getId());
        args.putString("title", server.getTitle());
        args.putString("url", server.getUrl());

        DialogEditServer dialog = new DialogEditServer();
        dialog.setArguments(args);
        dialog.show(getSupportFragmentManager(), "2");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The back button appears only once some URL has been opened or received.
        btnBack.setVisibility(lastUrl == null ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
    }


    /**
     * A negative id builds a new model, which insertItemInDB saves, lists and opens. Any other id
     * updates the matching model in place, in both the database and the list; an id that is not
     * found is ignored.
     */
    @Override
    public void onSubmitServerEdition(long id, String title, String url) {
        boolean isInsert = id < 0;
        if (isInsert) {
            ModelItemServer model = new ModelItemServer();
            model.setTitle(title);
            model.setUrl(url);
            insertItemInDB(model);

        } else {
            if (editableModel == null || editableModel.getId() != id) {
                editableModel = adapter.findById(id);
            }
            if (editableModel != null) {
                editableModel.setTitle(title);
                editableModel.setUrl(url);
                updateItemInDB(editableModel);
                adapter.updateUI();
            }
        }

        // Cleared after both outcomes so that a later edit cannot pick up a stale model.
        editableModel = null;
    }

    @Override
    public void onCancelServerEdition(long id) {
        editableModel = null;
    }

}
