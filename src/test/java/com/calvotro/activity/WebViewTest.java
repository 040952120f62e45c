/*
 * Exercises WebViewActivity under Robolectric, mostly through the WebView shadow. openPage
 * launches it with a SERVER_URL extra before each test and keeps the controller and the web view.
 * The tests cover the web settings, how page loads and new intents update LAST_SERVER_URL, and
 * back navigation. They also cover the start address without an extra, the camera permission
 * prompt, and the androidBridge object the page calls. Results that can arrive after a call are
 * polled with waitFor.
 */
package com.calvotro.activity;

import static com.calvotro.activity.AppTestSupport.app;
import static com.calvotro.activity.AppTestSupport.launchIntent;
import static com.calvotro.activity.AppTestSupport.swipe;
import static com.calvotro.activity.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.PermissionRequest;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calvotro.R;
import com.pixplicity.easyprefs.library.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Jobs 7 and 8: the web screen and the page's bridge.
 */
@RunWith(RobolectricTestRunner.class)
public class WebViewTest {

    private ActivityController<WebViewActivity> controller;
    private WebView webView;

    @Before
    public void openPage() throws Exception {
        controller = Robolectric.buildActivity(WebViewActivity.class,
                new Intent(app(), WebViewActivity.class).putExtra("SERVER_URL", "http://shop.example/")).setup();
        webView = controller.get().findViewById(R.id.webView);
        // The URL may be set after setup returns, so each test starts only once the view has one.
        waitFor(() -> webView.getUrl() != null);
    }

    @Test
    public void loadsServerUrlAndFollowsPagesAndBack() throws Exception {
        assertEquals("http://shop.example/", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertTrue(CookieManager.getInstance().acceptCookie());

        // pages finish loading from here on, and the list screen hears of each
        Robolectric.buildActivity(ServersListActivity.class, launchIntent()).setup();
        CookieSyncManager.createInstance(app()); // a real WebView allows CookieSyncManager.getInstance()
        // Fires the web view client's page-started and page-finished callbacks once.
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks();

        // A marker value that any write would replace: a new intent for the URL already shown must
        // leave it as it is, while a different URL is loaded and saved.
        Prefs.putString("LAST_SERVER_URL", "http://unchanged.example/");
        controller.newIntent(new Intent().putExtra("SERVER_URL", "http://shop.example/"));
        waitFor(() -> true);
        assertEquals("http://unchanged.example/", Prefs.getString("LAST_SERVER_URL", null));
        controller.newIntent(new Intent().putExtra("SERVER_URL", "http://blog.example/"));
        waitFor(() -> "http://blog.example/".equals(Prefs.getString("LAST_SERVER_URL", null)));
        assertEquals("http://blog.example/", shadowOf(webView).getLastLoadedUrl());

        // Two history entries make goBack possible once; after it one entry remains, so the second
        // back press has nowhere to go and finishes the activity.
        shadowOf(webView).pushEntryToHistory("http://shop.example/");
        shadowOf(webView).pushEntryToHistory("http://blog.example/");
        controller.get().onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(controller.get().isFinishing());
        controller.get().onBackPressed();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void startsOverHttpsAndPageGetsCameraOnlyWhenUserAllows() throws Exception {
        // Built without extras, the activity starts at the https default address; the rest of the
        // test uses the web view from openPage.
        WebView start = Robolectric.buildActivity(WebViewActivity.class).setup().get().findViewById(R.id.webView);
        waitFor(() -> start.getUrl() != null);
        assertEquals("https://app-server.example/app.htm", start.getUrl());

        List<String> answers = new ArrayList<>();
        // A fake request that records each grant's resources, and each deny as "denied", in
        // answers.
        PermissionRequest request = new PermissionRequest() {
            public Uri getOrigin() {
                return Uri.parse("http://shop.example/");
            }

            public String[] getResources() {
                return new String[] {PermissionRequest.RESOURCE_VIDEO_CAPTURE};
            }

            public void grant(String[] resources) {
                answers.addAll(Arrays.asList(resources));
            }

            public void deny() {
                answers.add("denied");
            }
        };
        // Deny is clicked first, then allow; the count checked before each click, 0 then 1, shows
        // the request is answered only when the user clicks, not when the prompt appears.
        for (int button : new int[] {AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE}) {
            shadowOf(webView).getWebChromeClient().onPermissionRequest(request);
            assertEquals(button == AlertDialog.BUTTON_NEGATIVE ? 0 : 1, answers.size());
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
            waitFor(() -> true);
        }
        assertEquals(Arrays.asList("denied", PermissionRequest.RESOURCE_VIDEO_CAPTURE), answers);
    }

    @Test
    public void bridgeHandsRegistrationIdToPage() throws Exception {
        WebViewJsInterface bridge = (WebViewJsInterface) shadowOf(webView).getJavascriptInterface("androidBridge");
        bridge.getRegistrationId();
        // The bridge answers by loading a javascript: URL that calls onGetRegistrationId with the
        // token kept in Prefs; the check is polled since that load may come later.
        waitFor(() -> shadowOf(webView).getLastLoadedUrl().startsWith("javascript:"));
        String token = Prefs.getString(WebViewActivity.FIREBASE_REGISTRATION_ID, null);
        assertEquals("javascript:onGetRegistrationId('" + token + "')", shadowOf(webView).getLastLoadedUrl());

        // Loading a plain page first means a later javascript: URL can only come from the
        // NEW_REGISTRATION_ID broadcast, which must pass the token on to the page again.
        webView.loadUrl("http://shop.example/");
        LocalBroadcastManager.getInstance(app()).sendBroadcast(
                new Intent("NEW_REGISTRATION_ID").putExtra("REGISTRATION_ID", token));
        waitFor(() -> shadowOf(webView).getLastLoadedUrl().startsWith("javascript:onGetRegistrationId"));
    }

    @Test
    public void bridgeLocksAndUnlocksSwipeToClose() {
        WebViewJsInterface bridge = (WebViewJsInterface) shadowOf(webView).getJavascriptInterface("androidBridge");
        View screen = controller.get().getWindow().getDecorView();
        bridge.lockSlide();
        // A drag from 5 px off the left edge to 80% of the width at mid-height is ignored while
        // locked and closes the activity once unlocked.
        swipe(screen, 5, screen.getWidth() * 0.8f, screen.getHeight() / 2f);
        assertFalse(controller.get().isFinishing());
        bridge.unlockSlide();
        swipe(screen, 5, screen.getWidth() * 0.8f, screen.getHeight() / 2f);
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void bridgeSetsLauncherBadge() {
        // the launcher, which is the device here, listens for the badge broadcast
        ComponentName launcher = new ComponentName("com.example.launcher", "com.example.launcher.BadgeReceiver");
        shadowOf(app().getPackageManager()).addReceiverIfNotPresent(launcher);
        shadowOf(app().getPackageManager()).addIntentFilterForReceiver(launcher,
                new IntentFilter("android.intent.action.BADGE_COUNT_UPDATE"));
        ((WebViewJsInterface) shadowOf(webView).getJavascriptInterface("androidBridge")).setBadgeCounter(7);

        // The last broadcast the app sent is taken as the badge intent; it must carry the count
        // and the app's own package name.
        Intent badge = shadowOf(app()).getBroadcastIntents().get(shadowOf(app()).getBroadcastIntents().size() - 1);
        assertEquals("android.intent.action.BADGE_COUNT_UPDATE", badge.getAction());
        assertEquals(7, badge.getIntExtra("badge_count", 0));
        assertEquals(app().getPackageName(), badge.getStringExtra("badge_count_package_name"));
    }
}
