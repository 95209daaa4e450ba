/*
 * Exposes custom string storage to the repository by delegating each call to a single
 * CacheManager.
 */
package se.synenia.media.reader.utils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import se.synenia.media.reader.activity.SyneniaReaderApplication;
import se.synenia.media.reader.net.cache.CacheManager;

import unnamed.CacheProvider;

public final class RepositoryCacheProvider implements CacheProvider {
    @NotNull
    public static final RepositoryCacheProvider INSTANCE;
    @NotNull
    private static final CacheManager cacheManager;


    private RepositoryCacheProvider() {
    }


    @Override
    @Nullable
    public String getCustomStrings() {
        return cacheManager.getCustomStrings();
    }


    @Override
    public void saveCustomContent(@Nullable String content) {
        cacheManager.saveCustomContent(content);
    }


    static {
        // The CacheManager is created during class initialization, so the first use of this class
        // needs the application context to be available.
        INSTANCE = new RepositoryCacheProvider();
        cacheManager = new CacheManager(SyneniaReaderApplication.getContext());
    }

}
