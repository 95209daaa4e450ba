package se.synenia.media.reader.activity;

import se.synenia.domain.model.AppConfig;

/**
 * What an activity keeps across its recreation (ActivityLifecycleIndependentDataCache): the app
 * config it shows.
 */
public class PersistentData {
    private AppConfig appConfig;

    public AppConfig getAppConfig() {
        return appConfig;
    }

    public void setAppConfig(AppConfig appConfig) {
        this.appConfig = appConfig;
    }
}
