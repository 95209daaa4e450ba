package se.synenia.media.reader.libjpeg;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.io.IOException;

/**
 * A page image (JPEG, or any format the platform decodes) read as rowCount horizontal bands, one
 * band per readTiles call from the top: each band is cut into as many columns as bitmaps are
 * given, and each column scaled into its bitmap.
 */
public class TiledJpeg {
    public static class OpenedFailedException extends Exception {
        public OpenedFailedException(String path, Throwable cause) {
            super("Could not open " + path, cause);
        }
    }

    private final BitmapRegionDecoder decoder;
    private final int rowCount;
    private int nextRow = 0;

    public TiledJpeg(String path, int rowCount) throws OpenedFailedException {
        this.rowCount = rowCount;
        try {
            decoder = BitmapRegionDecoder.newInstance(path, false);
        } catch (IOException e) {
            throw new OpenedFailedException(path, e);
        }
        if (decoder == null) {
            throw new OpenedFailedException(path, null);
        }
    }

    public int getWidth() {
        return decoder.getWidth();
    }

    public int getHeight() {
        return decoder.getHeight();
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
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        for (int column = 0; column < columnBitmaps.length; column++) {
            Bitmap target = columnBitmaps[column];
            if (target == null) {
                continue;
            }
            Rect region = new Rect(getWidth() * column / columnBitmaps.length, getHeight() * row / rowCount,
                    getWidth() * (column + 1) / columnBitmaps.length, getHeight() * (row + 1) / rowCount);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = Math.max(1, Math.min(region.width() / target.getWidth(), region.height() / target.getHeight()));
            Bitmap band = decoder.decodeRegion(region, options);
            if (band != null) {
                new Canvas(target).drawBitmap(band, null, new Rect(0, 0, target.getWidth(), target.getHeight()), paint);
                band.recycle();
            }
        }
    }

    public void close() {
        decoder.recycle();
    }
}
