// Stand-in for the image picker library, which no registry serves here: it hands the choice to the
// system's picker or camera through ImagePickerActivity and returns the local path of the picked
// file under request code 553. Settings of the library's own gallery screen have no effect here.
package com.esafirm.imagepicker.features;

import android.app.Activity;
import android.content.Intent;

import com.esafirm.imagepicker.model.Image;

public class ImagePicker {

    static final int RC_IMAGE_PICKER = 553;
    static final String EXTRA_CAMERA_ONLY = "camera_only";
    static final String EXTRA_INCLUDE_VIDEO = "include_video";
    static final String EXTRA_PATH = "path";

    private final Activity activity;
    private boolean includeVideo;

    private ImagePicker(Activity activity) {
        this.activity = activity;
    }

    public static ImagePicker create(Activity activity) {
        return new ImagePicker(activity);
    }

    public static CameraOnly cameraOnly() {
        return new CameraOnly();
    }

    public static boolean shouldHandle(int requestCode, int resultCode, Intent data) {
        return requestCode == RC_IMAGE_PICKER && resultCode == Activity.RESULT_OK && data != null;
    }

    public static Image getFirstImageOrNull(Intent data) {
        String path = data.getStringExtra(EXTRA_PATH);
        return path == null ? null : new Image(path);
    }

    public ImagePicker returnMode(ReturnMode returnMode) {
        return this;
    }

    public ImagePicker folderMode(boolean folderMode) {
        return this;
    }

    public ImagePicker toolbarFolderTitle(String title) {
        return this;
    }

    public ImagePicker toolbarImageTitle(String title) {
        return this;
    }

    public ImagePicker toolbarArrowColor(int color) {
        return this;
    }

    public ImagePicker includeVideo(boolean includeVideo) {
        this.includeVideo = includeVideo;
        return this;
    }

    /** The system's picker picks one file. */
    public ImagePicker single() {
        return this;
    }

    public ImagePicker limit(int limit) {
        return this;
    }

    public ImagePicker showCamera(boolean showCamera) {
        return this;
    }

    public ImagePicker theme(int theme) {
        return this;
    }

    public ImagePicker enableLog(boolean enableLog) {
        return this;
    }

    public void start() {
        activity.startActivityForResult(new Intent(activity, ImagePickerActivity.class)
                .putExtra(EXTRA_INCLUDE_VIDEO, includeVideo), RC_IMAGE_PICKER);
    }

    public static class CameraOnly {
        public void start(Activity activity) {
            activity.startActivityForResult(new Intent(activity, ImagePickerActivity.class)
                    .putExtra(EXTRA_CAMERA_ONLY, true), RC_IMAGE_PICKER);
        }
    }
}
