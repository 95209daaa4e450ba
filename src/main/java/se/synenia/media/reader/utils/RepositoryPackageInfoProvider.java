/*
 * Gives the repository the app's version name as read from the PackageManager.
 */
package se.synenia.media.reader.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import org.jetbrains.annotations.NotNull;

import se.synenia.media.reader.activity.SyneniaReaderApplication;

import timber.log.Timber;

import unnamed.PackageInfoProvider;

public final class RepositoryPackageInfoProvider implements PackageInfoProvider {

    @NotNull
    public static final RepositoryPackageInfoProvider INSTANCE;

    /**
     * Returns the installed versionName, or "" when the app's own package is not found. In that
     * case the exception is logged rather than thrown.
     */
    @Override
    @NotNull
    public String appVersionName() {
        String version = "";

        Context app = SyneniaReaderApplication.getInstance();

        PackageManager pm = app.getPackageManager();

        try {
            PackageInfo info = pm.getPackageInfo(app.getPackageName(), 0);

            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Timber.e(e);
        }

        return version;
    }

    private RepositoryPackageInfoProvider() {
    }


    static {
        INSTANCE = new RepositoryPackageInfoProvider();
    }

}
