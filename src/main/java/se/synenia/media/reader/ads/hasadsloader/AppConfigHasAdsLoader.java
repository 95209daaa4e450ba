/*
 * Answers the has-ads question from the app configuration: a title has ads only when its id
 * appears in the configuration's titlesWithAds list.
 */
package se.synenia.media.reader.ads.hasadsloader;

import java.util.List;

import se.synenia.domain.model.AppConfigResult;
import se.synenia.media.reader.appconfigurationmanager.AppConfigurationManager;

import io.reactivex.rxjava3.core.Observable;

public class AppConfigHasAdsLoader implements HasAdsLoader {
    private AppConfigurationManager appConfigurationManager;

    public AppConfigHasAdsLoader(AppConfigurationManager appConfigurationManager) {
        this.appConfigurationManager = appConfigurationManager;
    }

    @Override
    public Observable<HasAdsResult> hasAds(int titleNid) {
        return appConfigurationManager.requestAppConfiguration(false)
                .map(appConfigResult -> {
                    // A failed configuration load becomes a no-ads answer instead of an error, so
                    // ad loading is skipped rather than broken.
                    if (appConfigResult.isError()) {
                        return new HasAdsResult(titleNid, false);
                    } else {
                        List<Integer> titlesWithAds = ((AppConfigResult.Success)appConfigResult).getAppConfig().titlesWithAds;
                        // A missing list counts as no ads; with titlesWithAds of [12, 40], title
                        // 40 gives true and title 7 gives false.
                        return new HasAdsResult(titleNid, titlesWithAds != null &&
                                titlesWithAds.contains(titleNid));
                    }
                });
    }
}
