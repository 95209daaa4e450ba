/*
 * Routes a request to open an issue either to the article reader or to the replica reader, chosen
 * from the issue's reading mode. HTML issues go through startArticleActivity and all others
 * through startReplicaActivity. Each of these picks a start point from the requested part when
 * that part has valid id links, and hands off to the other when the part lacks the kind of target
 * it needs. The value -1 marks an absent part, content, page or spread throughout. openIssue is
 * synchronized on the single INSTANCE, and it logs any exception raised while routing instead of
 * throwing it.
 */
package se.synenia.media.reader.replica;

import androidx.fragment.app.FragmentActivity;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import se.synenia.domain.model.Issue;
import se.synenia.domain.model.IssueIdentifier;
import se.synenia.domain.model.IssuePart;
import se.synenia.domain.model.ReadingMode;
import se.synenia.media.reader.activity.ArticleReaderActivity;
import se.synenia.media.reader.utils.IssueUtil;

import timber.log.Timber;

public final class ReplicaNavigationHelper {
    @NotNull
    public static final ReplicaNavigationHelper INSTANCE = new ReplicaNavigationHelper();

    private ReplicaNavigationHelper() {}

    /**
     * Opens the part's first article. It opens the content id when no part is given or the part's
     * links are invalid. A part with valid links but no article falls back to the replica reader,
     * with no page, spread or search boxes.
     */
    private void startArticleActivity(
            IssueIdentifier contextIssueIdentifier,
            Issue issue,
            int partId,
            int contentId,
            FragmentActivity callingContext
    ) {
        int actualContentId = contentId;
        // Valid part links override contentId: part 3 whose first article is 42 opens article 42
        // whatever contentId was passed.
        if (partId != -1) {
            IssuePart issuePart = issue.getIssuePartById(partId);
            if (!issuePart.hasNoValidIdLinks()) {
                actualContentId = issuePart.getFirstArticleId();
                if (actualContentId == -1) {
                    // pageId and spreadId go in as -1, so the replica reader starts from the
                    // part's first spread.
                    startReplicaActivity(contextIssueIdentifier, issue, partId, contentId, -1, -1, null, callingContext);
                    return;
                }
            }
        }
        ArticleReaderActivity.startActivity(callingContext, contextIssueIdentifier, issue, actualContentId);
    }

    private void startReplicaActivity(
            IssueIdentifier contextIssueIdentifier,
            Issue issue,
            int partId,
            int contentId,
            int pageId,
            int spreadId,
            ReplicaSearchBoxes searchBoxes,
            FragmentActivity callingContext
    ) {
        int actualSpreadId = spreadId;
        // Mirrors startArticleActivity: a part with valid links supplies its first spread, and a
        // part with no spread falls back to the article reader.
        if (partId != -1) {
            IssuePart issuePart = issue.getIssuePartById(partId);
            if (!issuePart.hasNoValidIdLinks()) {
                actualSpreadId = issuePart.getFirstSpreadId();
                if (actualSpreadId == -1) {
                    startArticleActivity(contextIssueIdentifier, issue, partId, contentId, callingContext);
                    return;
                }
            }
        }
        // A content id takes priority: the replica reader opens at that article, and
        // actualSpreadId, pageId and searchBoxes are not passed on.
        if (contentId != -1) {
            ReplicaActivity.startArticleActivity(callingContext, contextIssueIdentifier, issue.getIdentifier(), contentId);
        } else {
            ReplicaActivity.startActivity(callingContext, contextIssueIdentifier, issue.getIdentifier(), actualSpreadId, pageId, searchBoxes);
        }
    }

    public synchronized void openIssue(
            @NotNull IssueIdentifier contextIssueIdentifier,
            @NotNull Issue issue,
            int partId,
            int contentId,
            int pageId,
            @NotNull FragmentActivity callingContext
    ) {
        // Same as the full overload with no search boxes.
        openIssue(contextIssueIdentifier, issue, partId, contentId, pageId, null, callingContext);
    }

    public synchronized void openIssue(
            @NotNull IssueIdentifier contextIssueIdentifier,
            @NotNull Issue issue,
            int partId,
            int contentId,
            int pageId,
            @Nullable ReplicaSearchBoxes searchBoxes,
            @NotNull FragmentActivity callingContext
    ) {
        try {
            // Any reading mode other than HTML is handled as replica.
            if (IssueUtil.INSTANCE.getReadingMode(issue) == ReadingMode.HTML) {
                startArticleActivity(contextIssueIdentifier, issue, partId, contentId, callingContext);
            } else {
                startReplicaActivity(contextIssueIdentifier, issue, partId, contentId, pageId, -1, searchBoxes, callingContext);
            }
        } catch (Exception e) {
            // Any exception is logged and swallowed, so the caller is not told when nothing opens.
            Timber.e(e, "On OpenIssueEvent. " + e.getMessage());
        }
    }
}
