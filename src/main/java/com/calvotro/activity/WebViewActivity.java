/*
 * Hosts a WebView that runs a server's web page and connects it to native features. The URL comes
 * from the SERVER_URL extra or a fixed default, and each finished page load is broadcast locally.
 * A Firebase token is fetched and stored in Prefs, then pushed into the page by calling its
 * onGetRegistrationId function, but only after the page asked for it through the androidBridge
 * interface. A page file request stores a callback, opens an attach dialog, and launches a camera,
 * video or gallery picker. onActivityResult sends picked images through PaintActivity before
 * onFileChoose answers the callback with a content URI.
 */
package com.calvotro.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.esafirm.imagepicker.features.ImagePicker;
import com.esafirm.imagepicker.features.ReturnMode;
import com.esafirm.imagepicker.model.Image;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.pixplicity.easyprefs.library.Prefs;
import com.r0adkll.slidr.Slidr;
import com.r0adkll.slidr.model.SlidrInterface;
import com.calvotro.R;
import com.calvotro.dialog.DialogFileChooser;
import com.calvotro.utils.AppHelper;
import com.calvotro.utils.Utils;

import java.io.File;
import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadger;

import net.alhazmy13.mediapicker.Video.VideoPicker;

public class WebViewActivity extends AppCompatActivity {

    static final String TAG = WebViewActivity.class.getName();
    /**
     * Prefs key under which the latest Firebase token is stored and from which
     * passRegistrationIdToWebView reads it.
     */
    public static final String FIREBASE_REGISTRATION_ID = "firebase_registration_id";

    /**
     * Set only when the page calls getRegistrationId; until then an arriving token is stored but
     * not pushed into the page.
     */
    private boolean isRegistrationIdRequested = false;

    /**
     * Swipe-to-dismiss control; the page locks and unlocks it through the bridge, and each load
     * unlocks it again.
     */
    private SlidrInterface slidr;
    WebView webView;
    /**
     * Pending WebView file chooser callback; it must be answered, with a URI array or null, before
     * another chooser can be served, and it is cleared once answered.
     */
    ValueCallback<Uri[]> fileCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reset before the token request starts, so a token arriving early is not pushed into a
        // page that has not asked for it.
        isRegistrationIdRequested = false;
        getRegistrationToken();
        setContentView(R.layout.activity_webview);
        slidr = Slidr.attach(this);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        webView = findViewById(R.id.webView);
        final WebViewActivity self = this;

        WebViewClient client = new WebViewClient() {

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any certificate error cancels the load instead of proceeding.
                handler.cancel();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Every finished page load, including in-page navigations, announces its URL under
                // action NEW_SERVER_URL with extra SERVER_URL. Cookies are then synced so the
                // session survives a restart.
                Intent intent = new Intent("NEW_SERVER_URL");
                intent.putExtra("SERVER_URL", url);
                LocalBroadcastManager.getInstance(self).sendBroadcast(intent);
                CookieSyncManager.getInstance().sync();
            }
        };

        WebChromeClient chromeClient = new WebChromeClient() {

            @Override
            public void onPermissionRequest(final PermissionRequest request) {
                // the user decides, seeing the page's origin, whether it may use the camera or microphone
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    new AlertDialog.Builder(self).setMessage(getString(R.string.media_permission, request.getOrigin()))
                            .setPositiveButton(R.string.ok, (dialog, which) -> request.grant(request.getResources()))
                            .setNegativeButton(R.string.cancel, (dialog, which) -> request.deny())
                            .setOnCancelListener(dialog -> request.deny()).show();
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                             WebChromeClient.FileChooserParams fileChooserParams) {
                // Any earlier request still waiting is answered with null first, because WebView
                // expects every callback to receive a value.
                closePreviousCallback();
                fileCallback = filePathCallback;
                showAttachDialog();
                // True tells WebView the app will call filePathCallback itself.
                return true;
            }
        };

        webView.setWebChromeClient(chromeClient);
        webView.setWebViewClient(client);
        // JavaScript and DOM storage are needed for the page to run and to call the androidBridge
        // interface.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.getSettings().setSaveFormData(true);
        // File and content access let the page use content URIs produced by onFileChoose.
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setDefaultTextEncodingName("utf-8");
        CookieManager.getInstance().setAcceptCookie(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        // The page calls WebViewJsInterface methods as window.androidBridge; those calls arrive
        // off the UI thread, which is why the activity hands its WebView work to webView.post.
        webView.addJavascriptInterface(new WebViewJsInterface(this), "androidBridge");

        String url = getIntent().getStringExtra("SERVER_URL");
        if (url == null) {
            url = "https://app-server.example/app.htm";
        }

        unlockSlide();
        // Registered here and unregistered in onDestroy; it pushes the stored token when a
        // NEW_REGISTRATION_ID broadcast arrives.
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver,
                new IntentFilter("NEW_REGISTRATION_ID"));
        // Load only on first creation; after a recreation onRestoreInstanceState brings back the
        // WebView's own state and history.
        if (savedInstanceState == null) {
            final String finalUrl = url;
            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl(finalUrl);
                }
            });
        }
    }

    /**
     * Answers a pending chooser with null so the page sees a cancelled pick, then forgets it.
     */
    private void closePreviousCallback() {
        if (fileCallback != null) {
            fileCallback.onReceiveValue(null);
            fileCallback = null;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        final String url = intent.getStringExtra("SERVER_URL");
        if (url != null) {
            if (Utils.equals(url, webView.getUrl())) {
                return;
            }
            unlockSlide();

            closePreviousCallback();

            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl(url);
                }
            });
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The WebView's history and state go into the same bundle and come back in
        // onRestoreInstanceState.
        webView.saveState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        webView.restoreState(savedInstanceState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Success needs the matching request code and every entry granted. An empty grantResults,
        // as when the request is interrupted, counts as denial. Example: [GRANTED, DENIED] gives
        // false, so the warning shows and the pending chooser is answered with null. Full success
        // reopens the attach dialog so the user can choose again.
        boolean result = false;
        if (requestCode == Utils.PERMISSIONS_REQUEST_CODE) {
            if (grantResults.length > 0) {
                result = true;
                for (int i : grantResults) {
                    if (i != PackageManager.PERMISSION_GRANTED) {
                        result = false;
                        break;
                    }
                }
            }
        }
        if (!result) {
            new AlertDialog.Builder(this).setTitle(R.string.warning).setMessage(R.string.perm_error)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create().show();
            if (fileCallback != null) {
                fileCallback.onReceiveValue(null);
                fileCallback = null;
            }
        } else {
            showAttachDialog();
        }
    }

    /**
     * The token request goes through AppHelper.doWhenNetworkAvailable. A failed task returns
     * without storing anything, while success stores the token and tries to push it to the page.
     */
    private void getRegistrationToken() {
        AppHelper.doWhenNetworkAvailable(this, () -> FirebaseInstanceId.getInstance()
                .getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            return;
                        }
                        String token = task.getResult().getToken();
                        Prefs.putString(FIREBASE_REGISTRATION_ID, token);
                        Log.i(TAG, "FCM registration id received");
                        passRegistrationIdToWebView();
                    }
                }));
    }

    /**
     * The token reaches the page only when both the page has asked and a token is stored. It is
     * called on token arrival, on the NEW_REGISTRATION_ID broadcast and on the page's request, so
     * whichever of these comes last delivers it. The javascript: URL runs onGetRegistrationId with
     * the token as a quoted string.
     */
    final void passRegistrationIdToWebView() {
        if (isRegistrationIdRequested) {
            final String registrationId = Prefs.getString(WebViewActivity.FIREBASE_REGISTRATION_ID, null);
            if (registrationId != null) {
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl("javascript:onGetRegistrationId('" + registrationId + "')");
                    }
                });
            }
        }
    }

    /**
     * The broadcast's REGISTRATION_ID extra only triggers the push; the value pushed is the one
     * read from Prefs.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String registrationId = intent.getStringExtra("REGISTRATION_ID");
            if (registrationId != null) {
                passRegistrationIdToWebView();
            }
        }
    };

    public void lockSlide() {
        if (slidr != null)
            slidr.lock();
    }

    public void unlockSlide() {
        if (slidr != null)
            slidr.unlock();
    }

    /**
     * ShortcutBadger sets the launcher icon badge to count.
     */
    public void setBadgeCounter(int count) {
        ShortcutBadger.applyCount(this, count);
    }

    /**
     * Called from the page through the bridge, so the push it triggers is posted to the WebView.
     */
    public void getRegistrationId() {
        isRegistrationIdRequested = true;
        passRegistrationIdToWebView();
    }

    @Override
    public void onBackPressed() {
        Log.i(TAG, "onBackPressed");
        // Back goes through the page's history first and leaves the activity only when there is
        // none.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Asks Utils.checkPermsRequired about storage and camera. A true result makes onSelect return
     * without launching a picker, leaving onRequestPermissionsResult to continue or cancel the
     * pick.
     */
    private boolean checkPermissions() {
        return Utils.checkPermsRequired(this, new String[] {
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA
        });
    }

    public void showAttachDialog() {
        final WebViewActivity activity = this;
        // Cancelling the dialog answers the pending chooser with null. Each choice starts a picker
        // whose result returns in onActivityResult: a camera-only image picker, a camera MP4 video
        // picker, or a gallery picker limited to one image or video.
        DialogFileChooser dialog = new DialogFileChooser(this, new DialogFileChooser.Listener() {
            @Override
            public void onCancel() {
                onFileChoose(null);
            }

            @Override
            public void onSelect(int action) {
                Log.i(TAG, "select action : " + action);
                if (checkPermissions())
                    return;

                switch (action) {
                    case DialogFileChooser.TYPE_PHOTO: {
                        ImagePicker.cameraOnly().start(activity);
                        break;
                    }
                    case DialogFileChooser.TYPE_VIDEO: {
                        new VideoPicker.Builder(activity)
                                .mode(VideoPicker.Mode.CAMERA)
                                .directory(VideoPicker.Directory.DEFAULT)
                                .extension(VideoPicker.Extension.MP4)
                                .enableDebuggingMode(false)
                                .build();
                        break;
                    }
                    case DialogFileChooser.TYPE_GALLERY: {
                        Resources resources = activity.getResources();
                        ImagePicker.create(activity).returnMode(ReturnMode.GALLERY_ONLY)
                                .folderMode(true) // folder mode
                                .toolbarFolderTitle(resources.getString(R.string.file_chooser_gallery_title)) // folder selection title
                                .toolbarImageTitle(resources.getString(R.string.file_chooser_gallery_tap_to_select)) // image selection title
                                .toolbarArrowColor(resources.getColor(R.color.colorPrimary)) // Toolbar 'up' arrow color
                                .includeVideo(true) // Show video on image picker
                                .single() // single mode
                                .limit(1) // max images can be selected
                                .showCamera(false) // show camera or not
                                .theme(R.style.AppTheme)
                                .enableLog(false) // disabling log
                                .start(); // start image picker activity
                        break;
                    }
                }
            }
        });
        dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // imagePath stays null for a cancelled or empty result, handled is false for request codes
        // that belong to none of the three sources, and painted marks a path coming back from
        // PaintActivity.
        String imagePath = null;
        boolean handled = true;
        boolean painted = false;
        // A painting cancelled in PaintActivity leaves imagePath null, so the chooser is answered
        // with null.
        if (requestCode == PaintActivity.REQUEST_CODE) {
            // Paint
            if (resultCode == RESULT_OK) {
                imagePath = data.getStringExtra(PaintActivity.IMAGE_PATH);
                painted = true;
            }
        } else if (requestCode == 553) {
            // Image picker
            if (ImagePicker.shouldHandle(requestCode, resultCode, data)) {
                // Get the first picked image
                Image image = ImagePicker.getFirstImageOrNull(data);
                if(image != null) {
                    imagePath = image.getPath();
                }
            }
        } else if (requestCode == VideoPicker.VIDEO_PICKER_REQUEST_CODE) {
            // Video picker
            if (resultCode == RESULT_OK) {
                List<String> paths = data.getStringArrayListExtra(VideoPicker.EXTRA_VIDEO_PATH);
                // Only the first recorded video path is used.
                if (paths != null && paths.size() > 0) {
                    imagePath = paths.get(0);
                }
            }
        } else {
            handled = false;
        }

        // Results with other request codes stop after super and leave the pending chooser
        // untouched.
        super.onActivityResult(requestCode, resultCode, data);
        if (handled) {
            if (imagePath == null) {
                onFileChoose(imagePath);
            } else {
                // Example: a gallery photo accepted by Utils.isImageFile goes to startPainting.
                // PaintActivity's result comes back with painted set and is then delivered. A
                // video path is delivered directly.
                if (Utils.isImageFile(imagePath)) {
                    // picked images are opened for painting first, painted ones are returned
                    if (painted) {
                        onFileChoose(imagePath);
                    } else {
                        startPainting(imagePath);
                    }
                } else {
                    onFileChoose(imagePath);
                }
            }
            Log.i(TAG, "picker result: " + imagePath);
        }
    }

    /**
     * With no pending callback this does nothing. Otherwise the path is wrapped as a FileProvider
     * content URI in a one-element array, or null is passed, and the callback is cleared so it is
     * answered only once.
     */
    private void onFileChoose(String path) {
        if (fileCallback != null) {
            if (path == null) {
                fileCallback.onReceiveValue(null);
            } else {
                final File file = new File(path);
                Uri uri = FileProvider.getUriForFile(this, "com.calvotro", file);
                fileCallback.onReceiveValue(new Uri[] { uri });
            }
            fileCallback = null;
        }
    }

    /**
     * PaintActivity receives the path and its result returns under PaintActivity.REQUEST_CODE.
     */
    private void startPainting(String path) {
        Intent intent = new Intent(this, PaintActivity.class);
        intent.putExtra(PaintActivity.IMAGE_PATH, path);
        startActivityForResult(intent, PaintActivity.REQUEST_CODE);
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super, matching the registration in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
        super.onDestroy();
    }
}
