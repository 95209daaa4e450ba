package se.synenia.tts;

import unnamed.TtsManager;

/**
 * A voice of the device's text-to-speech engine.
 */
public class Voice {
    public final android.speech.tts.Voice voice;

    public Voice(android.speech.tts.Voice voice) {
        this.voice = voice;
    }

    public String getName() {
        return voice.getName();
    }

    /**
     * Making a voice active makes it the one that speaks; making it inactive changes nothing.
     */
    public void setActive(boolean active) {
        if (active) {
            TtsManager.getInstance().setVoice(this);
        }
    }
}
