package se.synenia.media.reader.utils;

import android.graphics.BitmapFactory;

/**
 * Decoding options for image files, scaled down by powers of two.
 */
public final class BitmapUtils {
    /** The largest side a bitmap drawn by the GPU may have. */
    private static final int GL_MAX_SIZE = 4096;

    private BitmapUtils() {
    }

    /**
     * @return options that decode the image no smaller than the bounds, as small as possible
     */
    public static BitmapFactory.Options createScaledOptions(String path, int width, int height) {
        BitmapFactory.Options options = bounds(path);
        options.inSampleSize = 1;
        while (options.outWidth / (options.inSampleSize * 2) >= width
                && options.outHeight / (options.inSampleSize * 2) >= height) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return options;
    }

    /**
     * @return options that decode the image with no side above what the GPU can draw
     */
    public static BitmapFactory.Options createGLMaxSizedOptions(String path) {
        BitmapFactory.Options options = bounds(path);
        options.inSampleSize = 1;
        while (options.outWidth / options.inSampleSize > GL_MAX_SIZE || options.outHeight / options.inSampleSize > GL_MAX_SIZE) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return options;
    }

    private static BitmapFactory.Options bounds(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options;
    }
}
