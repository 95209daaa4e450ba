package se.synenia.media.reader.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes thumbnails kept on the device.
 */
public final class ThumbnailBitmapUtil {
    private ThumbnailBitmapUtil() {
    }

    /**
     * @return the bitmap, null when the file is missing or no image
     */
    public static Bitmap loadThumbnailBitmapFromLocalFile(String path, BitmapFactory.Options options) {
        return BitmapFactory.decodeFile(path, options);
    }
}
