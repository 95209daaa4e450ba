package se.synenia.media.reader.job;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import se.synenia.domain.model.IssueInfo;
import se.synenia.domain.model.net.DataResult;
import se.synenia.media.reader.issuemanager.PrenlyIssueManager;

/**
 * Fetches the issue lists of titles into the cache (IssueInfoCache), one title after another, then
 * reports which titles succeeded and which failed, with the failures by title.
 */
public abstract class FetchIssueListsJob implements Runnable {
    private final List<Integer> mTitleIds;
    private final int mLimit;
    private final List<String> mIssueIds;

    /**
     * @param limit    how many of each title's latest issues
     * @param issueIds the issues to fetch instead of the latest; null for the latest
     */
    public FetchIssueListsJob(List<Integer> titleIds, int limit, List<String> issueIds) {
        mTitleIds = titleIds;
        mLimit = limit;
        mIssueIds = issueIds;
    }

    @Override
    public void run() {
        List<Integer> successful = new ArrayList<>();
        List<Integer> failed = new ArrayList<>();
        Map<List<Integer>, Throwable> exceptions = new HashMap<>();
        for (int titleId : new LinkedHashSet<>(mTitleIds)) {
            DataResult<List<IssueInfo>> result =
                    PrenlyIssueManager.getInstance().requestLatestIssues(titleId, mLimit, mIssueIds);
            if (result.indicatesSuccess()) {
                successful.add(titleId);
            } else {
                failed.add(titleId);
                exceptions.put(List.of(titleId), result.error);
            }
        }
        onDone(successful, failed, exceptions);
    }

    public abstract void onDone(List<Integer> successfulTitles, List<Integer> failedTitles,
                                Map<List<Integer>, Throwable> exceptions);
}
