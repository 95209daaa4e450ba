/*
 * Loads the app configuration and caches it. requestAppConfiguration reads the stored config, uses
 * the init flag, a 15-minute age check and a version-code check to decide whether to call the
 * repository, and emits one AppConfigResult per subscription. The chosen config is also pushed
 * into a BehaviorSubject that backs observeAppConfiguration and favoritesEnabledStream. Each
 * emitted result updates authority and consent, and setCacheAsStale clears the stored timestamp so
 * that the next request goes to the server.
 */
package se.synenia.media.reader.appconfigurationmanager;

import android.content.Context;
import android.content.SharedPreferences;

import se.synenia.domain.model.AppConfig;
import se.synenia.domain.model.AppConfigResult;
import se.synenia.domain.model.net.DataResult;
import se.synenia.media.reader.FlavorConfigHolder;
import se.synenia.media.reader.activity.SyneniaReaderApplication;
import se.synenia.media.reader.consentmanagement.ConsentManagementModuleHolder;
import se.synenia.media.reader.net.authorization.AuthorityFactory;
import se.synenia.media.reader.utils.AppConfigUtil;
import se.synenia.media.reader.utils.RepositoryFactory;
import se.synenia.media.reader.utils.StorageUtils;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.subjects.BehaviorSubject;
import timber.log.Timber;

public class AppConfigurationManager {

    private static AppConfigurationManager instance;
    /**
     * A new subscriber gets the latest config again, but nothing is emitted until the first
     * request completes.
     */
    private final BehaviorSubject<AppConfig> appConfigurationSubject = BehaviorSubject.create();
    public final Observable<AppConfig> observeAppConfiguration;
    public final Observable<Boolean> favoritesEnabledStream;

    public static final String PREF_CACHE = "Cache";
    public static final String KEY_APP_CONFIG_UPDATED_AT = "AppConfig_UpdatedAt";
    public static final String KEY_APP_CONFIG_UPDATED_AT_VERSION_CODE = "AppConfig_UpdatedAtVersionCode";
    /**
     * 1000 * 60 * 15 = 900000 ms.
     */
    private static final long CACHE_DURATION = 1000 * 60 * 15; // 15min


    private final SharedPreferences preferences;

    private AppConfigurationManager() {
        // hide() keeps subscribers from casting the stream back to the subject, and delivery
        // happens on the io scheduler.
        observeAppConfiguration = appConfigurationSubject.hide().observeOn(Schedulers.io());
        favoritesEnabledStream = observeAppConfiguration.map(AppConfigurationManager::getFavoritesTitlesEnabled).observeOn(Schedulers.io());
        // The application context must already exist when getInstance is first called.
        preferences = SyneniaReaderApplication.getContext().getSharedPreferences(PREF_CACHE, Context.MODE_PRIVATE);
    }

    /**
     * Requests latest AppConfig from the server. Returns Error if the server request fails
     * and no configuration is stored, otherwise the latest stored configuration.
     * @param isInitialization forces a server request when true
     */
    public Observable<AppConfigResult> requestAppConfiguration(final boolean isInitialization) {
        // The body runs again for each subscription, on the io scheduler because of subscribeOn.
        return Observable.<AppConfigResult>create(emitter -> {

            AppConfig currentConfig = fetchOffline();

            // A missing timestamp defaults to 0, so the age becomes the whole epoch time and the
            // cache counts as stale.
            long lastUpdated = preferences.getLong(KEY_APP_CONFIG_UPDATED_AT, 0);
            // A missing key reads as 0, which never equals a real version code such as 2002121400,
            // so a first run is treated as a version mismatch.
            long lastVersionCode = preferences.getInt(KEY_APP_CONFIG_UPDATED_AT_VERSION_CODE, 0);
            long currentVersionCode = FlavorConfigHolder.flavorConfig.getVersionCode();
            // abs keeps the age positive if the clock is set back. Example: now 1000000 and stored
            // 100000 give 900000, which is not above CACHE_DURATION, so the cache is fresh; one
            // millisecond later it is stale.
            long timeSinceUpdate = Math.abs(System.currentTimeMillis() - lastUpdated);
            boolean cacheIsStale = timeSinceUpdate > CACHE_DURATION;
            boolean versionMismatch = lastVersionCode != currentVersionCode;
            boolean cachedConfigurationIsMissing = currentConfig == null;

            if (isInitialization || cacheIsStale || cachedConfigurationIsMissing || versionMismatch) {
                DataResult<AppConfig> result =
                        RepositoryFactory.INSTANCE.obtainRepo().requestAppConfiguration();

                if (result.indicatesSuccess()) {
                    AppConfig newConfigData = result.getData();
                    // The second argument is true for server data here and false for stored data
                    // in emitPreviouslyStoredAppConfig.
                    emitter.onNext(new AppConfigResult.Success(newConfigData, true, isInitialization));
                    appConfigurationSubject.onNext(newConfigData);
                } else {
                    Timber.e(result.error, "Error requesting app config");
                    if (cachedConfigurationIsMissing) {
                        // The subject is not updated on error, so observers keep their previous
                        // value, if any.
                        emitter.onNext(new AppConfigResult.Error(result.error, true, isInitialization));
                    } else {
                        // When offline use last known version of config from disk instead
                        emitPreviouslyStoredAppConfig(emitter, currentConfig, isInitialization);
                    }
                }
            } else {
                emitPreviouslyStoredAppConfig(emitter, currentConfig, isInitialization);
            }
            // Every branch emits exactly one result before completing.
            emitter.onComplete();
        }).doOnNext(AppConfigurationManager::updateAuthorityAndConsent).subscribeOn(Schedulers.io());
    }

    public static void updateAuthorityAndConsent(AppConfigResult result) {
        AuthorityFactory.updateAuthorityFromConfig(result);
        ConsentManagementModuleHolder.updateCmpModule(result);
    }

    public static Boolean getFavoritesTitlesEnabled(AppConfig config) {
        // A config without a favorites section means the favorite titles feature is off.
        if (config.favorites != null) {
            return config.favorites.getTitlesEnabled();
        }
        return false;
    }

    /**
     * Both call sites pass a non-null config, because they are reached only when a stored config
     * was loaded.
     */
    private void emitPreviouslyStoredAppConfig(ObservableEmitter<AppConfigResult> emitter, AppConfig currentConfig, boolean isInitialization) {
        emitter.onNext(new AppConfigResult.Success(currentConfig, false, isInitialization));
        appConfigurationSubject.onNext(currentConfig);
    }

    /**
     * Singleton for the AppConfigurationManager
     */
    public synchronized static AppConfigurationManager getInstance() {
        // synchronized stops two threads from each creating an instance.
        if (instance == null) {
            instance = new AppConfigurationManager();
        }

        return instance;
    }

    /**
     * Returns null when nothing is stored or when parsing throws; the exception is logged and not
     * passed on.
     */
    public AppConfig fetchOffline() {
        try {
            String result = StorageUtils.loadAppConfig();
            if (result == null) {
                return null;
            }
            return AppConfigUtil.INSTANCE.domainAppConfigFromJson(result);
        } catch (Exception ex) {
            Timber.e(ex);
        }
        return null;
    }

    public void setCacheAsStale() {
        // A timestamp of 0 makes the next requestAppConfiguration treat the cache as stale.
        // apply() writes to disk asynchronously.
        preferences.edit().putLong(KEY_APP_CONFIG_UPDATED_AT, 0).apply();
    }
}
