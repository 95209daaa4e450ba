package se.synenia.media.reader.libjpeg;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

/**
 * A page image (JPEG, or any format the platform decodes) read as rowCount horizontal bands, one
 * band per readTiles call from the top, as a scanline decoder reads: each band is cut into as many
 * columns as bitmaps are given, and each column scaled into its bitmap's pixels. The page is
 * decoded at the first band and let go after the last.
 */
public class TiledJpeg {
    public static class OpenedFailedException extends Exception {
        public OpenedFailedException(String path, Throwable cause) {
            super("Could not open " + path, cause);
        }
    }

    private final String path;
    private final int rowCount;
    private final int width;
    private final int height;
    private Bitmap page = null;
    private int nextRow = 0;

    public TiledJpeg(String path, int rowCount) throws OpenedFailedException {
        this.path = path;
        this.rowCount = rowCount;
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new OpenedFailedException(path, null);
        }
        width = bounds.outWidth;
        height = bounds.outHeight;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Reads the next band into the bitmaps (null ones are skipped); past the last band nothing is
     * read.
     */
    public synchronized void readTiles(Bitmap[] columnBitmaps) {
        int row = nextRow++;
        if (row >= rowCount) {
            return;
        }
        if (page == null) {
            page = BitmapFactory.decodeFile(path);
        }
        for (int column = 0; page != null && column < columnBitmaps.length; column++) {
            Bitmap target = columnBitmaps[column];
            if (target == null) {
                continue;
            }
            Rect region = new Rect(width * column / columnBitmaps.length, height * row / rowCount,
                    width * (column + 1) / columnBitmaps.length, height * (row + 1) / rowCount);
            Bitmap band = Bitmap.createBitmap(page, region.left, region.top, region.width(), region.height());
            Bitmap scaled = Bitmap.createScaledBitmap(band, target.getWidth(), target.getHeight(), true);
            int[] pixels = new int[target.getWidth() * target.getHeight()];
            scaled.getPixels(pixels, 0, target.getWidth(), 0, 0, target.getWidth(), target.getHeight());
            target.setPixels(pixels, 0, target.getWidth(), 0, 0, target.getWidth(), target.getHeight());
        }
        if (row == rowCount - 1) {
            close();
        }
    }

    public synchronized void close() {
        if (page != null) {
            page.recycle();
            page = null;
        }
    }
}
