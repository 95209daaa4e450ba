/*
 * Converts sp and dp to pixels with the system display metrics, not an activity's, and holds two
 * small value types: an immutable float point and an int size that set() fills in place.
 */
package se.synenia.media.reader.utils;

import android.content.res.Resources;
import android.util.TypedValue;

public final class ViewUtils {
    public static final class Point {
        public final float x;
        public final float y;

        public Point(float x, float y) {
            this.x = x;
            this.y = y;
        }
    }

    public static final class Size {
        public int width;
        public int height;

        public void set(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    private ViewUtils() {
    }

    public static float spToPx(double sp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, (float) sp, Resources.getSystem().getDisplayMetrics());
    }

    /**
     * Rounds to the nearest pixel: 3 dp at density 2.75 is 8.25, which gives 8.
     */
    public static int dpToPx(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
