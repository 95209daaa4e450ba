package se.synenia.media.reader.automaticdownloadmanager.storage;

import java.util.List;

/**
 * Keeps the titles whose new issues are downloaded automatically.
 */
public interface AutomaticDownloadStorage {
    List<Integer> getDownloadOfflineTitles();

    void setDownloadOfflineTitles(List<Integer> titleIds);
}
