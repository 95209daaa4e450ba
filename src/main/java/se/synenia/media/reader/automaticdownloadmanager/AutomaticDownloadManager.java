package se.synenia.media.reader.automaticdownloadmanager;

import java.util.Set;

/**
 * The titles whose new issues are downloaded automatically.
 */
public interface AutomaticDownloadManager {
    /**
     * @return a copy the caller may change
     */
    Set<Integer> getOfflineTitles();

    void registerAutomaticDownload(Set<Integer> titleIds);
}
