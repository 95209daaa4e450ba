/*
 * An immutable bundle of the reader's settings: every field is final and set once by the
 * constructor, and there are no setters, so changing a setting means building a new instance.
 */
package se.synenia.media.reader.model;

import android.graphics.Typeface;

/**
 * The text reader's settings: colours, text size and line spacing, typeface, and whether text is
 * read aloud.
 */
public class ReaderSettingsValues {
    private final DisplayMode displayMode;
    private final boolean ttsEnabled;
    private final float textSizeSp;
    private final float lineSpacing;
    private final Typeface typeface;

    /**
     * No argument is checked here; a null displayMode or typeface is stored and returned by its
     * getter as given.
     */
    public ReaderSettingsValues(DisplayMode displayMode, boolean ttsEnabled, float textSizeSp, float lineSpacing,
                                Typeface typeface) {
        this.displayMode = displayMode;
        this.ttsEnabled = ttsEnabled;
        this.textSizeSp = textSizeSp;
        this.lineSpacing = lineSpacing;
        this.typeface = typeface;
    }

    public DisplayMode getDisplayMode() {
        return displayMode;
    }

    public boolean isTtsEnabled() {
        return ttsEnabled;
    }

    public float getTextSizeSp() {
        return textSizeSp;
    }

    public float getLineSpacing() {
        return lineSpacing;
    }

    public Typeface getTypeface() {
        return typeface;
    }
}
