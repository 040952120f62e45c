/*
 * Runs a task as soon as the device has a connected network, either at once or from a one-shot
 * connectivity broadcast receiver.
 */
package com.calvotro.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class AppHelper {

    /**
     * Runs action now when a network is connected, else once, as soon as one connects.
     */
    public static void doWhenNetworkAvailable(Context context, final Runnable action) {
        // The application context is used so that the receiver's registration is not tied to the
        // caller's lifetime.
        final Context appContext = context.getApplicationContext();
        if (isNetworkAvailable(appContext)) {
            action.run();
            return;
        }
        appContext.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts also arrive for disconnects, so the state is checked again. The
                // receiver unregisters itself before running action, so the action fires only
                // once.
                if (isNetworkAvailable(appContext)) {
                    appContext.unregisterReceiver(this);
                    action.run();
                }
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
