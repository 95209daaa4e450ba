/*
 * Saves the issue's articles to disk under its identifier, then hands the same list to the success
 * strategy. An IOException from saving leaves onRun. IssueJob then logs it and runs the restart
 * runnable, and the success strategy is not invoked.
 */
package se.synenia.media.reader.job;

import java.io.IOException;
import java.util.List;

import se.synenia.domain.model.Article;
import se.synenia.domain.model.Issue;
import se.synenia.media.reader.model.IssueProgressRecord;
import se.synenia.media.reader.utils.StorageUtils;

/**
 * Keeps the issue's articles on disk (StorageUtils.getArticlesFromDisk) and hands them on.
 */
public class FetchArticlesJob extends IssueJob {
    private final Issue mIssue;
    private final SuccessStrategy<List<Article>> mSuccessStrategy;

    public FetchArticlesJob(Issue issue, IssueProgressRecord progressRecord, Runnable restart,
                            SuccessStrategy<List<Article>> successStrategy, FailStrategy failStrategy,
                            boolean backgroundCall) {
        super(issue.getIdentifier(), restart, failStrategy);
        mIssue = issue;
        mSuccessStrategy = successStrategy;
    }

    @Override
    public String getTag() {
        return "FetchArticlesJob";
    }

    @Override
    public boolean onRun() throws IOException, InterruptedException {
        checkStopped();
        // Written under the same identifier that FetchIssueJob.loadFromDisk reads back with
        // getArticlesFromDisk when the server can't be reached.
        StorageUtils.saveArticlesToDisk(mIssueIdentifier, mIssue.getArticles());
        mSuccessStrategy.invoke(mIssue.getArticles());
        return true;
    }
}
