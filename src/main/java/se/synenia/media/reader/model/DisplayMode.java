package se.synenia.media.reader.model;

import android.content.Context;

import se.synenia.media.reader.R;

/**
 * Colour schemes of the text reader.
 */
public enum DisplayMode {
    DAY(R.color.reader_day_foreground, R.color.reader_day_bar_background, R.color.reader_day_background),
    SEPIA(R.color.reader_sepia_foreground, R.color.reader_sepia_bar_background, R.color.reader_sepia_background),
    NIGHT(R.color.reader_night_foreground, R.color.reader_night_bar_background, R.color.reader_night_background);

    public enum ColorType {
        foregroundColor, barBackgroundColor, backgroundColor
    }

    private final int[] colors;

    DisplayMode(int foreground, int barBackground, int background) {
        colors = new int[]{foreground, barBackground, background};
    }

    public int getColor(ColorType type, Context context) {
        return context.getColor(colors[type.ordinal()]);
    }
}
