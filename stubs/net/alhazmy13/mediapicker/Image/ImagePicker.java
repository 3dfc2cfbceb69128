package net.alhazmy13.mediapicker.Image;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

/**
 * Stand-in for MediaPicker's ImagePicker (net.alhazmy13.mediapicker.Image) with its Builder and
 * option enums: build() starts ImagePickerActivity for result under request code 42141; it lets the
 * user take or choose one image, writes it scaled, compressed and in the chosen format to a file in
 * the chosen directory, and answers RESULT_OK with that path in the "EXTRA_IMAGE_PATH" string list.
 * Only the members and option values the app uses are here.
 */
public class ImagePicker {

    private static final int IMAGE_PICKER_REQUEST_CODE = 42141;

    public enum Mode {
        // Offers both: the user chooses camera or gallery.
        CAMERA_AND_GALLERY
    }

    public enum ComperesLevel {
        MEDIUM(50);

        final int quality;

        ComperesLevel(int quality) {
            this.quality = quality;
        }
    }

    public enum Directory {
        // The app's own pictures folder.
        DEFAULT
    }

    public enum Extension {
        PNG(".png", Bitmap.CompressFormat.PNG);

        final String suffix;
        final Bitmap.CompressFormat format;

        Extension(String suffix, Bitmap.CompressFormat format) {
            this.suffix = suffix;
            this.format = format;
        }
    }

    public static class Builder {

        private final Activity activity;
        private ComperesLevel compressLevel = ComperesLevel.MEDIUM;
        private Extension extension = Extension.PNG;
        private int maxWidth;
        private int maxHeight;
        private boolean debug;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        /** CAMERA_AND_GALLERY, the only mode, is what the picker does: the user chooses. */
        public Builder mode(Mode mode) {
            return this;
        }

        public Builder compressLevel(ComperesLevel compressLevel) {
            this.compressLevel = compressLevel;
            return this;
        }

        /** DEFAULT, the only directory, is where the picker writes: the app's own pictures folder. */
        public Builder directory(Directory directory) {
            return this;
        }

        public Builder extension(Extension extension) {
            this.extension = extension;
            return this;
        }

        /** The image is scaled down, keeping its proportions, to fit in maxWidth x maxHeight. */
        public Builder scale(int maxWidth, int maxHeight) {
            this.maxWidth = maxWidth;
            this.maxHeight = maxHeight;
            return this;
        }

        /** The stand-in always picks a single image, which is all the app asks for. */
        public Builder allowMultipleImages(boolean allowMultipleImages) {
            return this;
        }

        /** Logs each step of the pick under the tag "ImagePicker". */
        public Builder enableDebuggingMode(boolean debug) {
            this.debug = debug;
            return this;
        }

        public void build() {
            Intent intent = new Intent(activity, ImagePickerActivity.class);
            intent.putExtra(ImagePickerActivity.EXTRA_COMPRESS_LEVEL, compressLevel);
            intent.putExtra(ImagePickerActivity.EXTRA_EXTENSION, extension);
            intent.putExtra(ImagePickerActivity.EXTRA_MAX_WIDTH, maxWidth);
            intent.putExtra(ImagePickerActivity.EXTRA_MAX_HEIGHT, maxHeight);
            intent.putExtra(ImagePickerActivity.EXTRA_DEBUG, debug);
            activity.startActivityForResult(intent, IMAGE_PICKER_REQUEST_CODE);
        }
    }
}
