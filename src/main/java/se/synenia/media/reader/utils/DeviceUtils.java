package se.synenia.media.reader.utils;

import android.content.Context;

public final class DeviceUtils {
    private DeviceUtils() {
    }

    /**
     * @return whether the screen is narrower than 600 dp (a phone)
     */
    public static boolean deviceHasSmallScreen(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp < 600;
    }
}
