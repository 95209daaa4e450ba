package se.synenia.media.reader.database;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import se.synenia.domain.model.IssueIdentifier;
import se.synenia.domain.model.IssueInfo;

/**
 * The issue infos of each title that the app has seen, with what the device knows of each issue
 * (read, downloaded, purchased).
 */
public final class IssueInfoCache {
    private static final Map<Integer, IssueInfoCache> caches = new HashMap<>();

    private final Map<String, IssueInfo> infos = new LinkedHashMap<>();

    private IssueInfoCache() {
    }

    public static synchronized IssueInfoCache getCache(int titleId) {
        IssueInfoCache cache = caches.get(titleId);
        if (cache == null) {
            cache = new IssueInfoCache();
            caches.put(titleId, cache);
        }
        return cache;
    }

    public static synchronized IssueInfo get(IssueIdentifier identifier) {
        return getCache(identifier.getTitleId()).infos.get(identifier.getIssueId());
    }

    /**
     * Takes the server's infos of a title; what the device knows of an issue it had already stays.
     */
    public static synchronized void update(int titleId, List<IssueInfo> issueInfos) {
        Map<String, IssueInfo> infos = getCache(titleId).infos;
        for (IssueInfo info : issueInfos) {
            IssueInfo known = infos.get(info.getIssueId());
            if (known != null) {
                info.setRead(known.isRead());
                info.setAvailableOffline(known.isAvailableOffline());
                info.setMediaDownloaded(known.getMediaDownloaded());
                info.setTextDownloaded(known.getTextDownloaded());
                info.setDownloadedDate(known.getDownloadedDate());
                info.setPurchased(known.getPurchased());
            }
            infos.put(info.getIssueId(), info);
        }
    }
}
