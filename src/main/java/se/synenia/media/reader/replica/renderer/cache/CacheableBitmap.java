package se.synenia.media.reader.replica.renderer.cache;

import android.graphics.Bitmap;

/**
 * A bitmap kept in a BitmapLruCache, counted by its bytes and recycled when it leaves the cache.
 */
public class CacheableBitmap {
    public final Bitmap bitmap;

    public CacheableBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void clear() {
        bitmap.recycle();
    }

    public int getMemorySize() {
        return bitmap.getByteCount();
    }
}
