package se.synenia.media.reader.database;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import se.synenia.domain.model.IssueInfo;
import se.synenia.media.reader.event.IssuesUpdatedEvent;
import se.synenia.media.reader.thread.EventBus;

/**
 * The cached issues of some titles, newest first; posts IssuesUpdatedEvent when new ones of its
 * titles are cached, until unregisterOnEventBus.
 */
public class IssueComponentDataSource {
    private final List<Integer> titleIds;

    public IssueComponentDataSource(List<Integer> titleIds) {
        this.titleIds = titleIds;
        EventBus.getDefault().register(this);
    }

    public Collection<Integer> getTitleIds() {
        return titleIds;
    }

    /**
     * @return at most limit issues, from startIndex in the list of all the titles' issues
     */
    public List<IssueInfo> getIssues(int startIndex, int limit) {
        List<IssueInfo> issues = new ArrayList<>();
        for (int titleId : titleIds) {
            issues.addAll(IssueInfoCache.getIssueListCopy(titleId));
        }
        issues.sort(IssueInfoCache.NEWEST_FIRST);
        return new ArrayList<>(issues.subList(Math.min(startIndex, issues.size()), Math.min(startIndex + limit, issues.size())));
    }

    public void unregisterOnEventBus() {
        EventBus.getDefault().unregister(this);
    }

    public void onEvent(IssueListUpdatedEvent event) {
        if (titleIds.contains(event.titleId)) {
            EventBus.getDefault().post(new IssuesUpdatedEvent(this));
        }
    }
}
