/*
 * Reads the flavor config's switch for the voice selection page; the class cannot be instantiated.
 */
package se.synenia.media.reader.ttsmanager;

import se.synenia.media.reader.FlavorConfigHolder;

/**
 * The flavor's text-to-speech settings.
 */
public final class TtsConfig {
    private TtsConfig() {
    }

    public static boolean isVoiceSelectPageEnabled() {
        return FlavorConfigHolder.flavorConfig.getShowVoiceSelectPage();
    }
}
