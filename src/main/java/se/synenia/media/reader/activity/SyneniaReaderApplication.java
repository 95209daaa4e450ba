/*
 * Runs once at process start to set up the app before any activity. It first sets up the
 * preferences and connectivity helpers, then the flavor configuration, whose optional URL
 * overrides replace the Config defaults. Then come the issue cache and manager, Firebase,
 * analytics, push messages, the title cache and the title manager. The static instance is set
 * first so that the getters can hand out the application context afterwards. A lifecycle callback
 * records each resumed activity in a weak reference. The device id and the app config are read
 * from storage on each call.
 */
package se.synenia.media.reader.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.util.UUID;

import com.google.firebase.FirebaseApp;

import se.synenia.domain.model.AppConfig;
import se.synenia.media.reader.ApplicationVariantConfiguration;
import se.synenia.media.reader.Config;
import se.synenia.media.reader.FlavorConfigHolder;
import se.synenia.media.reader.app.NewsReaderFlavorConfig;
import se.synenia.media.reader.automaticdownloadmanager.AutomaticDownloadManagerImpl;
import se.synenia.media.reader.automaticdownloadmanager.storage.AutomaticDownloadPreferenceStorage;
import se.synenia.media.reader.database.IssueInfoCache;
import se.synenia.media.reader.database.TitleCache;
import se.synenia.media.reader.issuemanager.PrenlyIssueManager;
import se.synenia.media.reader.pushmessages.PushDispatcherInstanceHolder;
import se.synenia.media.reader.reporting.Analytics;
import se.synenia.media.reader.thread.Dispatch;
import se.synenia.media.reader.titlemanager.TitleManagerImpl;
import se.synenia.media.reader.titlemanager.api.RepositoryTitleApi;
import se.synenia.media.reader.titlemanager.storage.TitlePreferenceStorage;
import se.synenia.media.reader.utils.AppConfigUtil;
import se.synenia.media.reader.utils.ConnectivityUtils;
import se.synenia.media.reader.utils.Preferences;
import se.synenia.media.reader.utils.RepositoryFactory;
import se.synenia.media.reader.utils.StorageUtils;

import unnamed.FlavorConfig;

/**
 * The application: sets up the flavor, the settings and the app-wide services before anything
 * else runs, and keeps track of the activity in front.
 */
public class SyneniaReaderApplication extends Application {
    /**
     * Preferences key under which the generated installation id is kept across launches.
     */
    private static final String KEY_DEVICE_UUID = "device_uuid";

    /**
     * Set at the start of onCreate and null before that, so getContext and getInstance return null
     * if called earlier.
     */
    private static SyneniaReaderApplication instance;
    /**
     * Starts empty, so getCurrentActivity returns null until the first activity resumes; the weak
     * reference does not keep a finished activity alive.
     */
    private static WeakReference<Activity> currentActivity = new WeakReference<>(null);

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before any setup step, so everything below runs with getContext already
        // returning the application.
        instance = this;
        Preferences.init(this);
        ConnectivityUtils.init(this);

        FlavorConfig flavorConfig = new NewsReaderFlavorConfig();
        // Stored in the holder before the rest of the setup, which uses the same flavor object
        // directly.
        FlavorConfigHolder.flavorConfig = flavorConfig;
        ApplicationVariantConfiguration.init(flavorConfig);
        // A null override keeps the default Config value; only a set override replaces it.
        if (flavorConfig.getContentUrlOverride() != null) {
            Config.baseUrl = flavorConfig.getContentUrlOverride();
        }
        if (flavorConfig.getPrivacyPolicyUrlToOverride() != null) {
            Config.privacyPolicyUrl = flavorConfig.getPrivacyPolicyUrlToOverride();
        }
        IssueInfoCache.init(this);
        // Setup runs on the main thread before the background cleanup is queued, so the cleanup
        // starts on a manager that is already set up.
        PrenlyIssueManager.getInstance().setup();
        // Expired downloads are deleted off the main thread, so start-up does not wait on that
        // work.
        Dispatch.async.bg(PrenlyIssueManager.getInstance()::deleteExpiredDownloads);
        FirebaseApp.initializeApp(this);
        Analytics.init(this, flavorConfig.getAnalyticsReporterConfigurations());
        PushDispatcherInstanceHolder.Companion.pushMessagesDispatcher(RepositoryFactory.INSTANCE.obtainRepo()).onApplicationOnCreateInit(this);

        // The title cache is loaded before the title manager is set up with preference storage for
        // titles and automatic downloads and with the repository API.
        TitleCache.load();
        TitleManagerImpl.getInstance().setup(new TitlePreferenceStorage(),
                new AutomaticDownloadManagerImpl(new AutomaticDownloadPreferenceStorage()), new RepositoryTitleApi());

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                // Only resume is tracked; pause and destroy leave the reference as it is, so it
                // keeps pointing at the last resumed activity until that is collected.
                setCurrentActivity(activity);
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    public static Context getContext() {
        return instance;
    }

    public static Application getInstance() {
        return instance;
    }

    /**
     * @return this installation's id, made on first use
     */
    public static synchronized String getDeviceUuidString() {
        // Synchronized so that two first calls at once cannot each make and store a different id;
        // a fresh install returns a new random UUID string, and later calls read that same string
        // back.
        String uuid = Preferences.getPreferences().getString(KEY_DEVICE_UUID, null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            // apply writes to disk in the background, while the in-memory preferences already hold
            // the value for the next call.
            Preferences.getPreferences().edit().putString(KEY_DEVICE_UUID, uuid).apply();
        }
        return uuid;
    }

    public static Activity getCurrentActivity() {
        return currentActivity.get();
    }

    public static void setCurrentActivity(Activity activity) {
        // A fresh weak reference each time, so the previous activity is no longer referenced from
        // here.
        currentActivity = new WeakReference<>(activity);
    }

    /**
     * @return the app config last fetched, null before the first
     */
    public static AppConfig getAppConfig() {
        // Parsed from the stored JSON on each call, so a config saved later is seen on the next
        // call.
        return AppConfigUtil.INSTANCE.domainAppConfigFromJson(StorageUtils.loadAppConfig());
    }
}
