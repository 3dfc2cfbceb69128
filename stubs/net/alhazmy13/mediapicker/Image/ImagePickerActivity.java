package net.alhazmy13.mediapicker.Image;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Stand-in for MediaPicker's picker activity (net.alhazmy13.mediapicker.Image), started by
 * ImagePicker.Builder.build(): asks camera or gallery, starts the system's ACTION_IMAGE_CAPTURE or
 * ACTION_GET_CONTENT (image/*) for result, decodes the returned image (its Uri, or the camera's
 * thumbnail when there is none), scales it down to fit the asked size, writes it in the asked
 * format and compression to a new file in the asked directory, and finishes with RESULT_OK and the
 * path in the "EXTRA_IMAGE_PATH" string list; RESULT_CANCELED when nothing was picked.
 */
public class ImagePickerActivity extends Activity {

    static final String EXTRA_COMPRESS_LEVEL = "EXTRA_COMPRESS_LEVEL";
    static final String EXTRA_EXTENSION = "EXTRA_EXTENSION";
    static final String EXTRA_MAX_WIDTH = "EXTRA_MAX_WIDTH";
    static final String EXTRA_MAX_HEIGHT = "EXTRA_MAX_HEIGHT";
    static final String EXTRA_DEBUG = "EXTRA_DEBUG";
    private static final String EXTRA_IMAGE_PATH = "EXTRA_IMAGE_PATH";

    private static final int CAMERA_REQUEST = 1;
    private static final int GALLERY_REQUEST = 2;
    private static final String TAG = "ImagePicker";

    private boolean debug;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        debug = getIntent().getBooleanExtra(EXTRA_DEBUG, false);
        // Recreated while the system picker is open: its answer comes to onActivityResult.
        if (savedInstanceState != null) return;

        // CAMERA_AND_GALLERY, the only mode: the user chooses.
        new AlertDialog.Builder(this)
                .setItems(new String[]{"Camera", "Gallery"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            pick(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), CAMERA_REQUEST);
                        } else {
                            pick(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE), GALLERY_REQUEST);
                        }
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        cancel("no source chosen");
                    }
                })
                .show();
    }

    private void pick(Intent intent, int requestCode) {
        if (debug) Log.d(TAG, "Starting " + intent.getAction());
        try {
            startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            cancel("nothing handles " + intent.getAction());
        }
    }

    private void cancel(String why) {
        if (debug) Log.d(TAG, "Cancelled: " + why);
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || data == null) {
            cancel("no image returned");
            return;
        }
        try {
            Bitmap image = decode(data);
            if (image == null) {
                cancel("the image could not be read");
                return;
            }
            String path = write(scale(image));
            if (debug) Log.d(TAG, "Wrote " + path);
            ArrayList<String> paths = new ArrayList<>();
            paths.add(path);
            setResult(RESULT_OK, new Intent().putStringArrayListExtra(EXTRA_IMAGE_PATH, paths));
            finish();
        } catch (IOException e) {
            Log.e(TAG, "Could not store the picked image", e);
            cancel(e.toString());
        }
    }

    // The picked image: from its Uri, or the thumbnail a camera app returns without one.
    private Bitmap decode(Intent data) throws IOException {
        Uri uri = data.getData();
        if (uri == null) {
            Object thumbnail = data.getExtras() == null ? null : data.getExtras().get("data");
            return thumbnail instanceof Bitmap ? (Bitmap) thumbnail : null;
        }
        if (debug) Log.d(TAG, "Decoding " + uri);

        // Read the size first, so a large photo is sampled down while it is decoded.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, bounds);
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        int maxWidth = getIntent().getIntExtra(EXTRA_MAX_WIDTH, 0);
        int maxHeight = getIntent().getIntExtra(EXTRA_MAX_HEIGHT, 0);
        while (maxWidth > 0 && maxHeight > 0
                && bounds.outWidth / (options.inSampleSize * 2) >= maxWidth
                && bounds.outHeight / (options.inSampleSize * 2) >= maxHeight) {
            options.inSampleSize *= 2;
        }
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in, null, options);
        }
    }

    // Scaled down, keeping its proportions, to fit in the asked width and height.
    private Bitmap scale(Bitmap image) {
        int maxWidth = getIntent().getIntExtra(EXTRA_MAX_WIDTH, 0);
        int maxHeight = getIntent().getIntExtra(EXTRA_MAX_HEIGHT, 0);
        if (maxWidth <= 0 || maxHeight <= 0 || (image.getWidth() <= maxWidth && image.getHeight() <= maxHeight)) {
            return image;
        }
        float ratio = Math.min(maxWidth / (float) image.getWidth(), maxHeight / (float) image.getHeight());
        int width = Math.max(1, Math.round(image.getWidth() * ratio));
        int height = Math.max(1, Math.round(image.getHeight() * ratio));
        return Bitmap.createScaledBitmap(image, width, height, true);
    }

    private String write(Bitmap image) throws IOException {
        ImagePicker.Extension extension = (ImagePicker.Extension) getIntent().getSerializableExtra(EXTRA_EXTENSION);
        ImagePicker.ComperesLevel level = (ImagePicker.ComperesLevel) getIntent().getSerializableExtra(EXTRA_COMPRESS_LEVEL);

        // Directory.DEFAULT, the only directory: the app's own pictures folder.
        File directory = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (directory == null) directory = new File(getFilesDir(), Environment.DIRECTORY_PICTURES);
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Cannot create " + directory);
        }
        File file = new File(directory, "IMG_" + System.currentTimeMillis() + extension.suffix);
        try (OutputStream out = new FileOutputStream(file)) {
            if (!image.compress(extension.format, level.quality, out)) {
                throw new IOException("Cannot write " + file);
            }
        }
        return file.getAbsolutePath();
    }
}
