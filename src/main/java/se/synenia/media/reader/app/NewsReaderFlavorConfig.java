package se.synenia.media.reader.app;

import org.jetbrains.annotations.NotNull;

/**
 * This app's flavor: its API client credentials, which the content server knows.
 */
public final class NewsReaderFlavorConfig extends FlavorConfigBase {
    @NotNull
    @Override
    public String getClientId() {
        return "newsreader-android";
    }

    @NotNull
    @Override
    public String getClientSecret() {
        return "newsreader-local-secret";
    }
}
