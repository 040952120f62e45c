package com.calvotro.utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.Closeable;
import java.io.IOException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class Utils {

    /**
     * The request code of checkPermsRequired, handled in WebViewActivity.onRequestPermissionsResult.
     */
    public static final int PERMISSIONS_REQUEST_CODE = 1000;

    /**
     * The start of the local day that holds time.
     */
    public static long toMidnight(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * True when any of the permissions is not granted yet; those are then requested with
     * PERMISSIONS_REQUEST_CODE.
     */
    public static boolean checkPermsRequired(Activity activity, String[] permissions) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            return false;
        }
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), PERMISSIONS_REQUEST_CODE);
        return true;
    }

    /**
     * Judged by the type that the file's name gives.
     */
    public static boolean isImageFile(String path) {
        String type = URLConnection.guessContentTypeFromName(path);
        return type != null && type.startsWith("image/");
    }

    /**
     * An address the web screen can open: http or https with a host.
     */
    public static boolean validateUri(String uriString) {
        Uri uri = Uri.parse(uriString);
        String scheme = uri.getScheme();
        String host = uri.getHost();
        return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                && host != null && !host.isEmpty();
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            // nothing to do: the stream is done with
        }
    }
}
