package se.synenia.media.reader.utils;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import se.synenia.media.reader.Config;
import se.synenia.media.reader.FlavorConfigHolder;
import se.synenia.media.reader.activity.SyneniaReaderApplication;

/**
 * Shows what support asks for: the content server the app talks to, this device's id and the
 * app version.
 */
public class DebugUtil {
    public void openDebugSettings(Context context) {
        new AlertDialog.Builder(context)
                .setTitle(FlavorConfigHolder.flavorConfig.getAppName())
                .setMessage(Config.baseUrl + "\n" + SyneniaReaderApplication.getDeviceUuidString() + "\n"
                        + FlavorConfigHolder.flavorConfig.getVersionName() + " (" + FlavorConfigHolder.flavorConfig.getVersionCode() + ")")
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
