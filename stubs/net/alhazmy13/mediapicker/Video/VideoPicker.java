// Stand-in for the media picker library, which no registry serves here: records a video with the
// system's camera through VideoActivity and returns its path under request code 53213, in the
// string list extra EXTRA_VIDEO_PATH.
package net.alhazmy13.mediapicker.Video;

import android.app.Activity;
import android.content.Intent;

public class VideoPicker {

    public static final int VIDEO_PICKER_REQUEST_CODE = 53213;
    public static final String EXTRA_VIDEO_PATH = "EXTRA_VIDEO_PATH";
    static final String EXTRA_EXTENSION = "extension";

    public enum Mode { CAMERA }

    /** The app's own Movies folder. */
    public enum Directory { DEFAULT }

    public enum Extension { MP4 }

    public static class Builder {
        private final Activity activity;
        private Extension extension = Extension.MP4;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder mode(Mode mode) {
            return this;
        }

        public Builder directory(Directory directory) {
            return this;
        }

        public Builder extension(Extension extension) {
            this.extension = extension;
            return this;
        }

        public Builder enableDebuggingMode(boolean debug) {
            return this;
        }

        public void build() {
            activity.startActivityForResult(new Intent(activity, VideoActivity.class)
                    .putExtra(EXTRA_EXTENSION, "." + extension.name().toLowerCase()), VIDEO_PICKER_REQUEST_CODE);
        }
    }
}
