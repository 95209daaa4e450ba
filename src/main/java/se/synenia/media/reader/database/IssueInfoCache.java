package se.synenia.media.reader.database;

import android.content.Context;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import se.synenia.domain.model.IssueIdentifier;
import se.synenia.domain.model.IssueInfo;
import se.synenia.media.reader.event.IssueUpdatedEvent;
import se.synenia.media.reader.thread.EventBus;
import se.synenia.media.reader.utils.IssueInfoUtil;

/**
 * The issue infos of each title that the app has seen, with what the device knows of each issue
 * (read, downloaded, purchased): held in memory per title and stored in the database
 * (IssuesDataSource).
 */
public final class IssueInfoCache {
    private static final Map<Integer, IssueInfoCache> caches = new HashMap<>();
    static final Comparator<IssueInfo> NEWEST_FIRST = Comparator.comparing(
            IssueInfo::getPublicationDate, Comparator.nullsLast(Comparator.reverseOrder()));

    private final int titleId;
    private final Map<String, IssueInfo> infos = new LinkedHashMap<>();

    private IssueInfoCache(int titleId) {
        this.titleId = titleId;
        load();
    }

    /**
     * Opens the app's database and forgets the infos held in memory; the app calls it at start.
     */
    public static synchronized void init(Context context) {
        Database.open(context);
        caches.clear();
    }

    /**
     * @return the title's cache, loaded from the database when first asked for
     */
    public static synchronized IssueInfoCache getCache(int titleId) {
        IssueInfoCache cache = caches.get(titleId);
        if (cache == null) {
            cache = new IssueInfoCache(titleId);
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
    public static void update(int titleId, List<IssueInfo> issueInfos) {
        synchronized (IssueInfoCache.class) {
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
            IssuesDataSource.saveIssues(issueInfos);
        }
        EventBus.getDefault().post(new IssueListUpdatedEvent(titleId));
    }

    /**
     * Changes the issue's info, stores it and posts IssueUpdatedEvent; an issue not in the cache is
     * left alone.
     */
    public static void change(IssueIdentifier identifier, Consumer<IssueInfo> change) {
        synchronized (IssueInfoCache.class) {
            IssueInfo info = get(identifier);
            if (info == null) {
                return;
            }
            change.accept(info);
            IssuesDataSource.saveIssues(List.of(info));
        }
        EventBus.getDefault().post(new IssueUpdatedEvent(identifier));
    }

    public static IssueInfoUtil.Writer getWriter(IssueIdentifier identifier) {
        return IssueInfoUtil.INSTANCE.getWriter(identifier);
    }

    /**
     * @return the issues available offline, of all titles
     */
    public static List<IssueInfo> getDownloadedIssues() {
        return IssuesDataSource.getDownloadedIssues();
    }

    /**
     * @return the title's issues, newest first
     */
    public static synchronized List<IssueInfo> getIssueListCopy(int titleId) {
        List<IssueInfo> copy = new ArrayList<>(getCache(titleId).infos.values());
        copy.sort(NEWEST_FIRST);
        return copy;
    }

    public boolean isEmpty() {
        synchronized (IssueInfoCache.class) {
            return infos.isEmpty();
        }
    }

    /**
     * Reads the title's infos from the database again.
     */
    public void load() {
        synchronized (IssueInfoCache.class) {
            infos.clear();
            for (IssueInfo info : IssuesDataSource.getIssues(titleId)) {
                infos.put(info.getIssueId(), info);
            }
        }
    }
}
