/*
 * Sets up process-wide state when the application starts. It publishes itself as a static instance
 * and builds the Room database and the Prefs store once, so activities can reach both through
 * getInstance.
 */
package com.calvotro;

import android.app.Application;

import androidx.room.Room;

import com.pixplicity.easyprefs.library.Prefs;
import com.calvotro.service.AppDatabase;

public class CalvoTroApp extends Application {

    /**
     * Assigned in onCreate, so it is null until the application object has been created.
     */
    private static CalvoTroApp instance;

    private AppDatabase appDatabase;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        appDatabase = Room.databaseBuilder(this,
                AppDatabase.class, "app_database").build();

        new Prefs.Builder()
                .setContext(this)
                .setMode(MODE_PRIVATE)
                .setPrefsName(getPackageName())
                .setUseDefaultSharedPreference(true)
                .build();
    }

    public AppDatabase getAppDatabase() {
        return appDatabase;
    }

    public static CalvoTroApp getInstance() {
        return instance;
    }

}
