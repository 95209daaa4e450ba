package se.synenia.media.reader.net.cache;

import android.content.Context;

import java.io.IOException;

import se.synenia.media.reader.utils.StorageUtils;

/**
 * Keeps the custom content (the app's custom strings) that the server sends, in the app's files.
 */
public final class CacheManager {
    /**
     * The content lives in the context's files directory, where StorageUtils keeps the app's files.
     */
    public CacheManager(Context context) {
    }

    public String getCustomStrings() {
        try {
            return StorageUtils.loadCustomContent();
        } catch (IOException e) {
            return null;
        }
    }

    public void saveCustomContent(String content) {
        if (content != null) {
            StorageUtils.saveCustomContent(content);
        }
    }
}
