package se.synenia.media.reader.utils;

import android.content.Context;

import androidx.browser.customtabs.CustomTabsClient;

public final class DeviceUtils {
    private DeviceUtils() {
    }

    /**
     * @return whether the screen is narrower than 600 dp (a phone)
     */
    public static boolean deviceHasSmallScreen(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp < 600;
    }

    /**
     * @return the package of the browser that shows custom tabs, null when there is none
     */
    public static String getCustomTabsPackages(Context context) {
        return CustomTabsClient.getPackageName(context, null);
    }
}
