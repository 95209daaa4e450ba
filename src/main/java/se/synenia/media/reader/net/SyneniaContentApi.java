package se.synenia.media.reader.net;

import se.synenia.domain.model.AppConfig;
import se.synenia.media.reader.activity.SyneniaReaderApplication;

/**
 * Where the content server keeps its media files.
 */
public final class SyneniaContentApi {
    private SyneniaContentApi() {
    }

    /**
     * @return the media host of the stored app config, null when there is none
     */
    public static String getMediaHost() {
        AppConfig appConfig = SyneniaReaderApplication.getAppConfig();
        return appConfig == null ? null : appConfig.getMediaHost();
    }
}
