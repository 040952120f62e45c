/*
 * Robolectric tests that drive WebViewActivity's file-chooser callback and check each answer the
 * page receives. showChooser opens the chooser through the WebChromeClient with a callback that
 * records the URIs and counts answers. choose then picks a list item or cancels. runPicker plays
 * the external picker and its camera, writing bytes into the output URI the picker hands on. The
 * tests cover refused permissions, cancelling, the gallery's system intent, video and photo
 * capture, and how the paint screen scales images and exits on failure.
 */
package com.calvotro.activity;

import static com.calvotro.activity.AppTestSupport.app;
import static com.calvotro.activity.AppTestSupport.swipe;
import static com.calvotro.activity.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.calvotro.R;
import com.calvotro.ui.DrawingView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Map;

/**
 * Jobs 9 and 10: the page's file chooser, the pickers and the paint screen; the system's camera is
 * played by the test, writing into the file it is handed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FileUploadTest {

    /**
     * Same order as the results array in refusedPermissionsWarnAndGivePageNothing, so
     * READ_EXTERNAL_STORAGE is the denied one there.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};

    private WebViewActivity activity;
    private WebView webView;
    /**
     * A one-element wrapper tells a null answer (nothing chosen, uploaded[0] null) apart from no
     * answer yet (uploaded itself null).
     */
    private Uri[][] uploaded;
    /**
     * Counts every callback call within one test, so a second answer to the same chooser would
     * show up as an extra count.
     */
    private int answers;

    @Before
    public void openPage() throws Exception {
        // FileProvider keeps its roots in a static cache, which outlives each test's own folders here
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // Reflection is needed because the field is private; once it is cleared, FileProvider
        // rebuilds its roots from this test's app folders.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        activity = Robolectric.buildActivity(WebViewActivity.class,
                new Intent(app(), WebViewActivity.class).putExtra("SERVER_URL", "http://shop.example/")).setup().get();
        webView = activity.findViewById(R.id.webView);
    }

    private AlertDialog showChooser() throws Exception {
        // Reset so that the asserts after each call see only the answer to this chooser.
        uploaded = null;
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, uris -> {
            uploaded = new Uri[][] {uris};
            answers++;
        }, null);
        // The dialog may appear only after posted work runs, so the looper is idled until one
        // exists.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void choose(int item) throws Exception {
        AlertDialog chooser = showChooser();
        // A negative item presses the negative button instead of picking from the list; the tests
        // use items 0, 1 and 2 for gallery, photo and video.
        if (item < 0) {
            chooser.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        } else {
            chooser.getListView().performItemClick(null, item, item);
        }
        // An always-true condition just idles the main looper once, so the click's consequences
        // run.
        waitFor(() -> true);
    }

    /** Runs the picker that activity started and its camera, which writes content; gives its answer back. */
    private static Intent runPicker(Activity caller, Class<? extends Activity> picker, byte[] content) throws Exception {
        // The picker must be the caller's next activity started for result. The camera intent the
        // picker starts carries the EXTRA_OUTPUT URI, and the test writes content there as a
        // camera would.
        Intent pickerIntent = shadowOf(caller).getNextStartedActivityForResult().intent;
        assertEquals(picker.getName(), pickerIntent.getComponent().getClassName());
        Activity pickerActivity = Robolectric.buildActivity(picker, pickerIntent).setup().get();
        Intent camera = shadowOf(pickerActivity).getNextStartedActivityForResult().intent;
        try (OutputStream out = app().getContentResolver().openOutputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(content);
        }
        // RESULT_OK must finish the picker, and its result is then forwarded to caller as Android
        // would do when the picker closes.
        shadowOf(pickerActivity).receiveResult(camera, Activity.RESULT_OK, null);
        assertTrue(pickerActivity.isFinishing());
        shadowOf(caller).receiveResult(pickerIntent, shadowOf(pickerActivity).getResultCode(),
                shadowOf(pickerActivity).getResultIntent());
        return pickerIntent;
    }

    private static byte[] jpeg(int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // A plain white image, so a later stroke's colour is easy to tell from the background.
        bitmap.eraseColor(Color.WHITE);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        // Depth-first search that returns the first view of type, root included, or null.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void refusedPermissionsWarnAndGivePageNothing() throws Exception {
        choose(0);
        // 1000 is Utils.PERMISSIONS_REQUEST_CODE, the code the app requests permissions with.
        assertEquals(1000, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Denying only the first permission is enough for the app to warn and to answer the page
        // once with null.
        activity.onRequestPermissionsResult(1000, PERMISSIONS, new int[] {PackageManager.PERMISSION_DENIED,
                PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Dialog warning = ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        assertTrue(find(warning.getWindow().getDecorView(), android.widget.TextView.class) != null);
        assertEquals(1, uploaded.length);
        assertNull(uploaded[0]);
    }

    @Test
    public void cancelBackOrNewPageGivePageNothingOnce() throws Exception {
        // Cancel, back, and a new page arriving must each answer the open chooser exactly once, as
        // counted by answers.
        choose(-1);
        assertNull(uploaded[0]);
        showChooser().onBackPressed();
        waitFor(() -> true);
        assertEquals(2, answers);
        assertNull(uploaded[0]);

        AlertDialog chooser = showChooser();
        // A new SERVER_URL arrives while the chooser is open; the later cancel still gives a
        // single answer, making three in all.
        activity.onNewIntent(new Intent().putExtra("SERVER_URL", "http://blog.example/"));
        chooser.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(() -> true);
        assertEquals(3, answers);
    }

    @Test
    public void galleryPicksThroughSystemPicker() throws Exception {
        // Granting all three ahead of time keeps a permission request from getting in the way of
        // the picker.
        shadowOf(app()).grantPermissions(PERMISSIONS);
        choose(0);
        Intent pickerIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        Activity picker = Robolectric.buildActivity(
                com.esafirm.imagepicker.features.ImagePickerActivity.class, pickerIntent).setup().get();
        Intent system = shadowOf(picker).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, system.getAction());
        assertEquals(2, system.getStringArrayExtra(Intent.EXTRA_MIME_TYPES).length);
    }

    @Test
    public void recordedVideoGoesToPageAsContentUri() throws Exception {
        shadowOf(app()).grantPermissions(PERMISSIONS);
        choose(2);
        // Four bytes are enough as video content, because only the URI the page receives is
        // checked.
        runPicker(activity, net.alhazmy13.mediapicker.Video.VideoActivity.class, new byte[] {0, 0, 0, 24});

        Uri uri = uploaded[0][0];
        assertEquals("content", uri.getScheme());
        // The authority equals the app's package, so the page receives a content URI rather than a
        // file path.
        assertEquals("com.calvotro", uri.getAuthority());
        assertTrue(uri.getPath().endsWith(".mp4"));
    }

    @Test
    public void photoIsPaintedAndUploaded() throws Exception {
        shadowOf(app()).grantPermissions(PERMISSIONS);
        choose(1);
        runPicker(activity, com.esafirm.imagepicker.features.ImagePickerActivity.class, jpeg(400, 300));
        Intent paintIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        PaintActivity paint = Robolectric.buildActivity(PaintActivity.class, paintIntent).setup().get();
        // The visible buttons are taken as the sign that the screen is ready to draw on.
        waitFor(() -> paint.findViewById(R.id.buttons).getVisibility() == View.VISIBLE);
        RelativeLayout container = paint.findViewById(R.id.container);
        // The drawing layer is the container's last child, so it is drawn above the image.
        DrawingView drawing = (DrawingView) container.getChildAt(container.getChildCount() - 1);
        waitFor(() -> drawing.getWidth() > 0);
        assertEquals(container.getWidth(), drawing.getWidth());

        // This first stroke near the top is cleared before the colour changes, so the result's
        // pixel near the top must still be white.
        swipe(drawing, 10, drawing.getWidth() - 10, 20);
        paint.findViewById(R.id.btn_clear).performClick();
        paint.findViewById(R.id.btn_colorpicker).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        // The first SeekBar found is set to 240; the assertions below expect the chosen colour to
        // be strongly blue and low in red.
        find(picker.getWindow().getDecorView(), SeekBar.class).setProgress(240);
        ((android.app.AlertDialog) picker).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !picker.isShowing());
        // This stroke crosses the middle of the view, so it passes through the centre (200, 150)
        // of the 400x300 result.
        swipe(drawing, 10, drawing.getWidth() - 10, drawing.getHeight() / 2f);
        paint.findViewById(R.id.btn_ok).performClick();
        waitFor(paint::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(paint).getResultCode());
        String path = shadowOf(paint).getResultIntent().getStringExtra(PaintActivity.IMAGE_PATH);
        Bitmap result = BitmapFactory.decodeFile(path);
        // The saved image keeps the photo's 400-pixel width, not the on-screen size of the view.
        assertEquals(400, result.getWidth());
        int stroke = result.getPixel(200, 150);
        assertTrue(Color.blue(stroke) > 180 && Color.red(stroke) < 80);
        int cleared = result.getPixel(200, 25);
        assertTrue(Color.red(cleared) > 200 && Color.green(cleared) > 200);

        // Forwarding the paint result must give the page a content URI named after the saved file.
        shadowOf(activity).receiveResult(paintIntent, Activity.RESULT_OK, shadowOf(paint).getResultIntent());
        assertEquals("content", uploaded[0][0].getScheme());
        assertEquals(new File(path).getName(), uploaded[0][0].getLastPathSegment());
    }

    @Test
    public void paintFitsImageToScreenEitherWayAndCancelsWithoutImage() throws Exception {
        int screen = app().getResources().getDisplayMetrics().widthPixels;
        // Wide, tall and screen-wide images must each fill the root along their longer side with
        // the 10:1 ratio kept, e.g. 1000x100 on a root W pixels wide gives W by W/10.
        for (int[] size : new int[][] {{1000, 100}, {100, 1000}, {screen, screen / 10}}) {
            File file = File.createTempFile("image", ".jpg", app().getCacheDir());
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(jpeg(size[0], size[1]));
            }
            PaintActivity paint = Robolectric.buildActivity(PaintActivity.class,
                    new Intent().putExtra(PaintActivity.IMAGE_PATH, file.getPath())).setup().get();
            View root = paint.findViewById(R.id.root);
            View image = paint.findViewById(R.id.image_view);
            waitFor(() -> image.getVisibility() == View.VISIBLE);
            assertFalse(((BitmapDrawable) ((ImageView) image).getDrawable()).getBitmap().isRecycled());
            if (size[0] > size[1]) {
                assertEquals(root.getWidth(), image.getLayoutParams().width);
                assertEquals(root.getWidth() / 10, image.getLayoutParams().height);
            } else {
                assertEquals(root.getHeight(), image.getLayoutParams().height);
                assertEquals(root.getHeight() / 10, image.getLayoutParams().width);
            }
        }
        PaintActivity missing = Robolectric.buildActivity(PaintActivity.class,
                new Intent().putExtra(PaintActivity.IMAGE_PATH, "/no/such/image.jpg")).setup().get();
        // A missing file ends the screen at once with RESULT_CANCELED, without any waiting.
        assertTrue(missing.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(missing).getResultCode());

        // The name claims an image but the content is text, so decoding fails; this also cancels,
        // but may happen after background work, hence waitFor.
        File text = File.createTempFile("notes", ".jpg", app().getCacheDir());
        try (FileOutputStream out = new FileOutputStream(text)) {
            out.write("not an image".getBytes());
        }
        PaintActivity broken = Robolectric.buildActivity(PaintActivity.class,
                new Intent().putExtra(PaintActivity.IMAGE_PATH, text.getPath())).setup().get();
        waitFor(broken::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(broken).getResultCode());
    }
}
