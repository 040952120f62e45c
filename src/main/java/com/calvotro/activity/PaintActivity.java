/*
 * Lets the user draw over a photo and returns the merged picture. onCreate posts to the root view
 * so that its size is known, then initImages decodes the image off the main thread through
 * readAndResizeImage, which downscales it and turns it upright, and fits it into the root. The
 * image view, the container and a new DrawingView are then all given that same fitted width and
 * height. OK runs submit, which decodes the source again, stretches the drawing to match it,
 * overlays the two, writes a JPEG and ends through complete. Each bitmap is recycled as soon as a
 * replacement for it has been made.
 */
package com.calvotro.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.calvotro.R;
import com.calvotro.ui.DrawingView;
import com.calvotro.utils.SimpleRect;
import com.calvotro.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

import top.defaults.colorpicker.ColorPickerPopup;

/**
 * Shows the image at IMAGE_PATH scaled to the screen with a drawing layer on top. OK merges both,
 * saves a JPEG and returns its path under IMAGE_PATH with RESULT_OK. A missing or undecodable
 * source file or a failed save gives RESULT_CANCELED.
 */
public class PaintActivity extends AppCompatActivity {

    public static final int REQUEST_CODE = 20763;
    public static final String IMAGE_PATH = "image_path";
    /**
     * Longest side, in pixels, that readAndResizeImage keeps; larger images are shrunk
     * proportionally to it.
     */
    private static final int IMAGE_MAX_SIZE_PX = 1000;
    private static final String TAG = PaintActivity.class.getName();

    private String pathToImage;
    private DrawingView drawingView;

    private ViewGroup root;
    private ViewGroup container;
    private ImageView imageView;

    /**
     * Size that the image was fitted to inside root. initImages sets it on a background thread and
     * updateSizeofView applies it to every view, so the drawing layer covers exactly the displayed
     * image.
     */
    private int width;
    private int height;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paint);

        // The extra is optional; when it is absent, the fixed path below is used instead of
        // cancelling.
        if ((pathToImage = getIntent().getStringExtra(IMAGE_PATH)) == null) {
            pathToImage = "/storage/emulated/0/DCIM/Camera/20200731_132959.jpg";
        }
        File fromImage = new File(pathToImage);
        // A missing file ends the activity before any view is looked up, so none of the listeners
        // below is set.
        if (!fromImage.exists()) {
            complete(null);
            return;
        }

        root = findViewById(R.id.root);
        container = findViewById(R.id.container);
        imageView = findViewById(R.id.image_view);

        // Posting waits until root has been laid out, so that initImages reads its real width and
        // height rather than zero; the decoding itself then runs on a background executor.
        root.post(new Runnable() {
            @Override
            public void run() {
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        initImages();
                    }
                });
            }
        });
        // Each button checks drawingView because it exists only once initImages has finished on
        // the UI thread, so clicks made before then do nothing.
        findViewById(R.id.btn_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (drawingView != null) {
                    drawingView.clear();
                }
            }
        });
        findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (drawingView != null) {
                    submit();
                }
            }
        });
        findViewById(R.id.btn_colorpicker).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (drawingView != null) {
                    showColorpicker();
                }
            }
        });
    }

    /**
     * Runs on a background thread and decodes the source again at up to 1000 px rather than
     * reusing the smaller on-screen copy, so the saved JPEG keeps that resolution while the
     * drawing made at view size is stretched up to it.
     */
    private void submit() {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = readAndResizeImage();
                Bitmap drawingBitmap = drawingView.getBitmap();
                // The drawing is stretched to the image size so overlay can draw both at the
                // origin. The helper recycles the bitmap passed in unless it returns it.
                drawingBitmap = createScaledBitmap(drawingBitmap, bitmap.getWidth(), bitmap.getHeight());
                Bitmap result = overlay(bitmap, drawingBitmap);
                bitmap.recycle();
                drawingBitmap.recycle();
                // path is null when writing failed, and complete then cancels instead of returning
                // data.
                String path = writeBitmapToJPEGFile(result);
                result.recycle();
                Log.i(TAG, "Result path: " + path);
                complete(path);
            }
        });
    }

    /**
     * Writes to an app-specific external pictures directory; createTempFile adds random characters
     * between the name and the suffix. Returns the absolute path, or null if any step throws, and
     * the stream is closed in every case.
     */
    private String writeBitmapToJPEGFile(Bitmap result) {
        String resultImageName = "image_" + UUID.randomUUID().toString();
        File[] externalFilesDirs = ContextCompat.getExternalFilesDirs(this, Environment.DIRECTORY_PICTURES);
        File pictureFolder = null;
        // The first entry is the primary storage directory; an empty array falls back to
        // getExternalFilesDir.
        if (externalFilesDirs.length > 0) {
            pictureFolder = externalFilesDirs[0];
        } else {
            pictureFolder = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        }

        FileOutputStream fileOutputStream = null;
        String path = null;
        try {
            File imageFile = File.createTempFile(resultImageName, ".jpeg", pictureFolder);
            fileOutputStream = new FileOutputStream(imageFile);
            // Quality is 70 on the 0 to 100 scale, trading file size for detail.
            result.compress(Bitmap.CompressFormat.JPEG, 70, fileOutputStream);
            path = imageFile.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Utils.closeQuietly(fileOutputStream);
        }
        return path;
    }

    /**
     * Draws bmp1 and then bmp2 at the origin onto a new bitmap of bmp1's size and config, so bmp2
     * lies on top and any part of it beyond that size is cut off. Both inputs are left for the
     * caller to recycle.
     */
    private Bitmap overlay(Bitmap bmp1, Bitmap bmp2) {
        Bitmap bmOverlay = Bitmap.createBitmap(bmp1.getWidth(), bmp1.getHeight(), bmp1.getConfig());
        Canvas canvas = new Canvas(bmOverlay);
        canvas.drawBitmap(bmp1, new Matrix(), null);
        canvas.drawBitmap(bmp2, new Matrix(), null);
        return bmOverlay;
    }

    /**
     * Called from onCreate and from the background threads in initImages and submit. A null path
     * gives RESULT_CANCELED with no data.
     */
    private void complete(String path) {
        Intent data = new Intent();
        if (path != null) {
            data.putExtra(IMAGE_PATH, path);
            setResult(RESULT_OK, data);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    /**
     * The popup opens with the current brush color and has no alpha slider; the picked color is
     * passed straight to drawingView.
     */
    private void showColorpicker() {
        new ColorPickerPopup.Builder(this)
                .initialColor(drawingView.getColor())
                .enableBrightness(true)
                .enableAlpha(false)
                .okTitle(getResources().getString(R.string.colorpicker_select_color_title))
                .cancelTitle(getResources().getString(R.string.cancel))
                .showIndicator(true)
                .showValue(false)
                .build()
                .show(null, new ColorPickerPopup.ColorPickerObserver() {
                    @Override
                    public void onColorPicked(int color) {
                        drawingView.setColor(color);
                    }
                });
    }

    /**
     * Runs on the UI thread after the container has been sized. The new view receives the fitted
     * size before it is added and is centred in the container, so it lies exactly over the image.
     */
    private void createDrawingView() {
        if (drawingView != null) {
            drawingView.recycle();
            drawingView = null;
            container.removeView(drawingView);
        }
        drawingView = new DrawingView(this);

        updateSizeofView(drawingView);

        container.addView(drawingView);
        // The cast relies on container being a RelativeLayout, whose addView swaps in its own
        // params type.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) drawingView.getLayoutParams();
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        drawingView.setLayoutParams(layoutParams);
        drawingView.requestLayout();
    }

    /**
     * Runs on a background thread started from root.post, so root already has its laid-out size.
     */
    private void initImages() {
        Bitmap bitmap = readAndResizeImage();
        // a file that is no image cancels, as a missing one does
        if (bitmap == null) {
            complete(null);
            return;
        }

        int initWidth = root.getWidth();
        int initHeight = root.getHeight();
        SimpleRect fitSize = new SimpleRect(bitmap.getWidth(), bitmap.getHeight()).fitInto(initWidth, initHeight);

        width = fitSize.getWidth();
        height = fitSize.getHeight();

        // Replaces bitmap with the scaled copy; the original is recycled by the helper unless returned.
        bitmap = createScaledBitmap(bitmap, fitSize.getWidth(), fitSize.getHeight());

        // An effectively final copy, so that the UI-thread runnable can capture the reassigned
        // bitmap.
        Bitmap finalBitmap = bitmap;
        // View changes must run on the UI thread. The container is sized before createDrawingView,
        // so the drawing layer and the image share the fitted size.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                imageView.setImageBitmap(finalBitmap);
                updateSizeofView(imageView);
                updateSizeofView(container);
                imageView.setVisibility(View.VISIBLE);
                createDrawingView();
                findViewById(R.id.buttons).setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Creates params when the view has none yet, as with a freshly built DrawingView, and
     * otherwise edits them in place; setting them again triggers a new layout.
     */
    private void updateSizeofView(View view) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        if (layoutParams == null) {
            layoutParams = new ViewGroup.LayoutParams(width, height);
        } else {
            layoutParams.width = width;
            layoutParams.height = height;
        }
        view.setLayoutParams(layoutParams);
    }

    /**
     * Recycles its input unless the platform returned that same instance, as it does for an
     * immutable bitmap already of the size; callers must use only the returned bitmap afterwards.
     */
    private Bitmap createScaledBitmap(Bitmap bitmap, int width, int height) {
        Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
        if (newBitmap != bitmap) {
            bitmap.recycle();
        }
        return newBitmap;
    }

    /**
     * Shrinks the image proportionally so that neither side exceeds maxImageSize and never
     * enlarges it. An image that already fits is returned as the same instance; otherwise a new
     * bitmap is returned and the input is left for the caller.
     */
    public static Bitmap scaleDown(Bitmap realImage, float maxImageSize,
                                   boolean filter) {
        if (!(realImage.getWidth() > maxImageSize) && !(realImage.getHeight() > maxImageSize)) {
            return realImage;
        }
        // The smaller ratio keeps the longer side at the limit. For example, 3000x2000 with a
        // limit of 1000 gives min(0.333, 0.5) = 0.333, which yields 1000x667.
        float ratio = Math.min(
                maxImageSize / realImage.getWidth(),
                maxImageSize / realImage.getHeight());
        int width = Math.round(ratio * realImage.getWidth());
        int height = Math.round(ratio * realImage.getHeight());

        return Bitmap.createScaledBitmap(realImage, width,
                height, filter);
    }

    /**
     * Returns null only when decoding fails. An unreadable EXIF block is logged, and the scaled
     * but unrotated bitmap is returned.
     */
    private Bitmap readAndResizeImage() {
        File fromImage = new File(pathToImage);

        Bitmap originalBitmap = BitmapFactory.decodeFile(fromImage.getAbsolutePath());
        if (originalBitmap == null) {
            return null;
        }
        Bitmap scaled = scaleDown(originalBitmap, IMAGE_MAX_SIZE_PX, true);
        // scaleDown may return its input unchanged, and that bitmap must not be recycled.
        if (originalBitmap != scaled) {
            originalBitmap.recycle();
        }
        try {
            ExifInterface exif = new ExifInterface(fromImage.getAbsolutePath());
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            Matrix matrix = new Matrix();
            boolean rotated = true;
            // Only the three pure rotations are applied; mirrored and other orientation values
            // leave the image as it was decoded.
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                matrix.postRotate(90);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                matrix.postRotate(180);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                matrix.postRotate(270);
            } else {
                rotated = false;
            }
            if (rotated) {
                // A turn of 90 or 270 degrees swaps the sides, so 1000x667 becomes 667x1000.
                Bitmap rotatedBitmap = Bitmap.createBitmap(scaled, 0, 0, scaled.getWidth(), scaled.getHeight(), matrix, true);
                scaled.recycle();
                scaled = rotatedBitmap;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return scaled;
    }
}
