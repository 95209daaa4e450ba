/*
 * Answers whether the device has a connected active network, using an application context stored
 * once by init.
 */
package se.synenia.media.reader.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class ConnectivityUtils {
    private static Context sContext;

    private ConnectivityUtils() {
    }

    /**
     * Called by the application before the first check.
     */
    public static void init(Context context) {
        // The application context is kept, not the caller's, so a stored activity is not held
        // beyond its life.
        sContext = context.getApplicationContext();
    }

    public static boolean isConnectedToInternet() {
        // Before init sContext is null and this call throws.
        ConnectivityManager manager = (ConnectivityManager) sContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
