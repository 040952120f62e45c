// Stand-in for the image picker library, which no registry serves here: asks the system's camera
// for a photo into a file of the app's, or the system's picker for an image (or a video), copies a
// picked content URI to a file of the app's and returns the file's path.
package com.esafirm.imagepicker.features;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ImagePickerActivity extends Activity {

    private static final int RC_SYSTEM = 1;

    private File photoFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent;
        try {
            if (getIntent().getBooleanExtra(ImagePicker.EXTRA_CAMERA_ONLY, false)) {
                photoFile = newFile(".jpg");
                intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                        .putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, getPackageName(), photoFile))
                        .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } else {
                intent = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*");
                if (getIntent().getBooleanExtra(ImagePicker.EXTRA_INCLUDE_VIDEO, false)) {
                    intent.setType("*/*").putExtra(Intent.EXTRA_MIME_TYPES, new String[] {"image/*", "video/*"});
                }
            }
            startActivityForResult(intent, RC_SYSTEM);
        } catch (Exception e) {
            finish(RESULT_CANCELED, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String path = null;
        if (resultCode == RESULT_OK) {
            if (photoFile != null) {
                path = photoFile.length() > 0 ? photoFile.getPath() : null;
            } else if (data != null && data.getData() != null) {
                path = copyToFile(data.getData());
            }
        }
        finish(path == null ? RESULT_CANCELED : RESULT_OK, path);
    }

    private void finish(int resultCode, String path) {
        setResult(resultCode, path == null ? null : new Intent().putExtra(ImagePicker.EXTRA_PATH, path));
        finish();
    }

    private File newFile(String suffix) throws IOException {
        return File.createTempFile("IMG_", suffix, getExternalFilesDir(Environment.DIRECTORY_PICTURES));
    }

    /**
     * The library's own gallery returns the path of the picked media file itself. This stub
     * returns a copy in the app's pictures folder, named with the extension of the MIME type, or
     * with none when the type is unknown.
     */
    private String copyToFile(Uri uri) {
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(getContentResolver().getType(uri));
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            File file = newFile(extension == null ? "" : "." + extension);
            try (OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            return file.getPath();
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}
