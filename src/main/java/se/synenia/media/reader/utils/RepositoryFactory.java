/*
 * Lazily creates the one shared Repository held in RepositoryHolder and returns it on every call.
 * It wires each provider singleton into RepositoryImpl.create. The API configuration is built from
 * the flavor API settings, the token storage and the package info. Creation is guarded by
 * double-checked locking on RepositoryHolder.lock, so concurrent first calls build it only once.
 */
package se.synenia.media.reader.utils;

import org.jetbrains.annotations.NotNull;

import se.synenia.domain.model.Repository;
import se.synenia.media.reader.database.RepositoryIssueCacheProvider;

import unnamed.ApiConfiguration;
import unnamed.RepositoryImpl;
import unnamed.RepositoryHolder;

public final class RepositoryFactory {
    @NotNull
    public static final RepositoryFactory INSTANCE;

    private RepositoryFactory() {
    }


    @NotNull
    public final Repository obtainRepo() {
        // Reading each INSTANCE runs that provider's class initialization, such as opening
        // SharedPreferences, even on calls where the repository already exists.
        RepositoryIssueCacheProvider issueInfoCacheProvider = RepositoryIssueCacheProvider.INSTANCE;
        RepositoryStorageUtilsProvider storageUtilsProvider = RepositoryStorageUtilsProvider.INSTANCE;
        FlavorApiConfigurationProvider apiConfigurationProvider = FlavorApiConfigurationProvider.INSTANCE;
        ReaderAnalyticsProvider analyticsProvider = ReaderAnalyticsProvider.INSTANCE;
        RepositoryUserManagerProvider userManagerProvider = RepositoryUserManagerProvider.INSTANCE;
        RepositoryEventBusProvider eventBusProvider = RepositoryEventBusProvider.INSTANCE;
        RepositoryPackageInfoProvider packageInfoProvider = RepositoryPackageInfoProvider.INSTANCE;
        RepositoryCacheProvider cacheProvider = RepositoryCacheProvider.INSTANCE;
        RepositoryContextTokenStorageProvider contextTokenStorageProvider = RepositoryContextTokenStorageProvider.INSTANCE;
        RepositoryTitleStorageUtilsProvider titleStorageProvider = RepositoryTitleStorageUtilsProvider.INSTANCE;

        // The first check avoids taking the lock once the repository has been created.
        Repository repo = RepositoryHolder.repository;
        if (repo == null) {
            synchronized (RepositoryHolder.lock) {
                // Checked again inside the lock, because another thread may have created it while
                // this one waited.
                repo = RepositoryHolder.repository;

                if (repo == null) {

                    RepositoryImpl created = RepositoryImpl.Companion.create(issueInfoCacheProvider, storageUtilsProvider,
                            analyticsProvider, userManagerProvider, eventBusProvider, packageInfoProvider, cacheProvider,
                            new ApiConfiguration(apiConfigurationProvider, contextTokenStorageProvider, packageInfoProvider),
                            titleStorageProvider);

                    // Stored before release of the lock, so later callers reuse this instance.
                    RepositoryHolder.repository = created;
                    repo = RepositoryHolder.repository;
                }
            }
        }

        return repo;
    }

    static {
        INSTANCE = new RepositoryFactory();
    }

}
