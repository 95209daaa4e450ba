package se.synenia.media.reader.utils;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Colour helpers.
 */
public final class ColorUtils {
    private ColorUtils() {
    }

    /**
     * @param alpha 0 (transparent) to 1 (opaque)
     */
    public static int setAlpha(int color, float alpha) {
        return (color & 0x00FFFFFF) | (Math.round(Math.max(0, Math.min(1, alpha)) * 255) << 24);
    }

    /**
     * @param amount 0 (same colour) to 1 (black)
     */
    public static int darken(int color, double amount) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= (float) (1 - amount);
        return Color.HSVToColor(Color.alpha(color), hsv);
    }

    /**
     * @return the colour the context's theme gives the attribute
     */
    public static int getThemeColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.resourceId != 0 ? context.getColor(value.resourceId) : value.data;
    }

    /**
     * @return the alpha at which foreground over background looks the given contrast (0..1) away
     * from the background, brightness being seen as luminance to the power 1/gamma
     */
    public static float calculateGammaCorrectAlpha(int foreground, int background, double contrast, double gamma) {
        double f = luminance(foreground);
        double b = luminance(background);
        if (f == b) {
            return 1;
        }
        double seen = Math.max(0, Math.min(1, Math.pow(b, 1 / gamma) + Math.signum(f - b) * contrast));
        return (float) Math.max(0, Math.min(1, (Math.pow(seen, gamma) - b) / (f - b)));
    }

    private static double luminance(int color) {
        return (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
    }
}
