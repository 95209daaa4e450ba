/*
 * Bitmap LRU cache keyed by string whose size budget is the sum of each bitmap's getMemorySize(),
 * so maxSize is in those units.
 */
package se.synenia.media.reader.replica.renderer.cache;

import android.util.LruCache;

class BitmapLruCache extends LruCache<String, CacheableBitmap> {

    public BitmapLruCache(int maxSize) {
        super(maxSize);
    }

    @Override
    public void entryRemoved(boolean evicted, String key, CacheableBitmap oldValue, CacheableBitmap newValue) {
        super.entryRemoved(evicted, key, oldValue, newValue);
        // Runs on eviction, removal and replacement alike, so every bitmap leaving the cache is
        // cleared.
        oldValue.clear();
    }

    @Override
    public int sizeOf(String key, CacheableBitmap bitmap) {
        return bitmap.getMemorySize();
    }
}
