/*
 * Each mode holds three colour resource ids in the order of ColorType's first three constants.
 * getColor resolves one of those per context. accentColor is stored in no mode: it comes from the
 * theme's colorSecondary, the same for every mode.
 */
package se.synenia.media.reader.model;

import android.content.Context;

import se.synenia.media.reader.R;
import se.synenia.media.reader.utils.ColorUtils;

/**
 * Colour schemes of the text reader.
 */
public enum DisplayMode {
    DAY(R.color.reader_day_foreground, R.color.reader_day_bar_background, R.color.reader_day_background),
    SEPIA(R.color.reader_sepia_foreground, R.color.reader_sepia_bar_background, R.color.reader_sepia_background),
    NIGHT(R.color.reader_night_foreground, R.color.reader_night_bar_background, R.color.reader_night_background);

    /**
     * The app's colours outside the reader.
     */
    public static final DisplayMode NORMAL = DAY;

    public enum ColorType {
        foregroundColor, barBackgroundColor, backgroundColor, accentColor
    }

    private final int[] colors;

    DisplayMode(int foreground, int barBackground, int background) {
        // getColor indexes this array by ColorType ordinal, e.g. barBackgroundColor (1) gives
        // barBackground. Reordering either one breaks the mapping, and accentColor (3) would be
        // out of range.
        colors = new int[]{foreground, barBackground, background};
    }

    public int getColor(ColorType type, Context context) {
        return type == ColorType.accentColor ? ColorUtils.getThemeColor(context, com.google.android.material.R.attr.colorSecondary)
                : context.getColor(colors[type.ordinal()]);
    }
}
