// Stand-in for the media picker library, which no registry serves here: asks the system's camera
// for a video into a file of the app's and returns its path.
package net.alhazmy13.mediapicker.Video;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;

public class VideoActivity extends Activity {

    private File videoFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            videoFile = File.createTempFile("VID_", getIntent().getStringExtra(VideoPicker.EXTRA_EXTENSION),
                    getExternalFilesDir(Environment.DIRECTORY_MOVIES));
            startActivityForResult(new Intent(MediaStore.ACTION_VIDEO_CAPTURE)
                    .putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, getPackageName(), videoFile))
                    .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION), 1);
        } catch (Exception e) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && videoFile.length() > 0) {
            ArrayList<String> paths = new ArrayList<>();
            paths.add(videoFile.getPath());
            setResult(RESULT_OK, new Intent().putStringArrayListExtra(VideoPicker.EXTRA_VIDEO_PATH, paths));
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
