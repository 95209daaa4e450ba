package se.synenia.media.reader.utils;

import org.jetbrains.annotations.NotNull;

import unnamed.TitleStorageProvider;

/**
 * Keeps the repository's titles list with the app's files, where FetchTitlesJob reads it offline.
 */
public final class RepositoryTitleStorageUtilsProvider implements TitleStorageProvider {
    @NotNull
    public static final RepositoryTitleStorageUtilsProvider INSTANCE = new RepositoryTitleStorageUtilsProvider();

    private RepositoryTitleStorageUtilsProvider() {
    }

    @Override
    public void saveTitlesList(@NotNull String titlesJson) {
        StorageUtils.saveTitlesList(titlesJson);
    }
}
