package se.synenia.media.reader.model;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import se.synenia.domain.model.IssueIdentifier;

/**
 * What an issue download has to fetch (media and schemas, by size) and what it has fetched, for its
 * progress. The listener hears of each change while there is something to fetch.
 */
public class IssueProgressRecord {
    public interface Listener {
        void onProgress(long fetched, long total);
    }

    private final Map<String, Integer> sizes = new HashMap<>();
    private final Set<String> fetched = new HashSet<>();
    private boolean allFetched;
    private Listener listener;

    public synchronized void setListener(Listener listener) {
        this.listener = listener;
    }

    public synchronized void addMediaEntry(IssueIdentifier issueIdentifier, String mediaId, int size) {
        sizes.put(key(issueIdentifier, mediaId), size);
    }

    public void setMediaFetched(IssueIdentifier issueIdentifier, String mediaId) {
        synchronized (this) {
            if (!sizes.containsKey(key(issueIdentifier, mediaId)) || !fetched.add(key(issueIdentifier, mediaId))) {
                return;
            }
        }
        report();
    }

    /**
     * The issue's template infos are fetched; listeners hear of the step.
     */
    public void setTemplateInfoFetched(IssueIdentifier issueIdentifier) {
        report();
    }

    /**
     * The issue's templates are fetched; listeners hear of the step.
     */
    public void setTemplateDataFetched(IssueIdentifier issueIdentifier) {
        report();
    }

    /**
     * The download ended: everything counts as fetched.
     */
    public void setAllFetched() {
        synchronized (this) {
            allFetched = true;
        }
        report();
    }

    public synchronized long getTotal() {
        long total = 0;
        for (int size : sizes.values()) {
            total += size;
        }
        return total;
    }

    public synchronized long getFetched() {
        if (allFetched) {
            return getTotal();
        }
        long size = 0;
        for (String key : fetched) {
            size += sizes.get(key);
        }
        return size;
    }

    private void report() {
        Listener listener;
        synchronized (this) {
            listener = this.listener;
        }
        long total = getTotal();
        if (listener != null && total > 0) {
            listener.onProgress(getFetched(), total);
        }
    }

    private static String key(IssueIdentifier issueIdentifier, String mediaId) {
        return issueIdentifier.getIssueId() + "/" + mediaId;
    }
}
