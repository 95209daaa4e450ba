/*
 * Exposes the automatic-download titles as a set over list-based storage, converting in both
 * directions.
 */
package se.synenia.media.reader.automaticdownloadmanager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import se.synenia.media.reader.automaticdownloadmanager.storage.AutomaticDownloadStorage;

public class AutomaticDownloadManagerImpl implements AutomaticDownloadManager {
    private final AutomaticDownloadStorage storage;

    public AutomaticDownloadManagerImpl(AutomaticDownloadStorage storage) {
        this.storage = storage;
    }

    @Override
    public Set<Integer> getOfflineTitles() {
        // A new HashSet on each call, so callers may change it without touching storage; duplicate
        // stored ids collapse to one.
        return new HashSet<>(storage.getDownloadOfflineTitles());
    }

    @Override
    public void registerAutomaticDownload(Set<Integer> titleIds) {
        // Copied to a list in the set's iteration order.
        storage.setDownloadOfflineTitles(new ArrayList<>(titleIds));
    }
}
