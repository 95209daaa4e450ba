package se.synenia.media.reader.activity;

import android.os.Bundle;

import se.synenia.domain.model.AppConfig;
import se.synenia.domain.model.Issue;
import se.synenia.domain.model.IssueIdentifier;
import se.synenia.media.reader.issuemanager.PrenlyIssueManager;
import se.synenia.media.reader.utils.AppConfigUtil;
import se.synenia.media.reader.utils.StorageUtils;

/**
 * An activity that shows one issue (read from the device) in a reading mode. The issue comes in
 * the extras (IssueContainer.putExtras) and is kept over recreation.
 */
public abstract class ReadingModeActivity extends BaseFragmentActivity {
    /**
     * The issue read, and the issue it came with: itself, or the issue it is inserted in.
     */
    public static class IssueContainer {
        private static final String EXTRA_CONTEXT_ISSUE = "context_issue";
        private static final String EXTRA_ISSUE = "issue";

        private final IssueIdentifier contextIssueIdentifier;
        private final Issue issue;

        private IssueContainer(IssueIdentifier contextIssueIdentifier, Issue issue) {
            this.contextIssueIdentifier = contextIssueIdentifier;
            this.issue = issue;
        }

        public static void putExtras(Bundle extras, IssueIdentifier contextIssueIdentifier, IssueIdentifier issueIdentifier) {
            extras.putParcelable(EXTRA_CONTEXT_ISSUE, contextIssueIdentifier);
            extras.putParcelable(EXTRA_ISSUE, issueIdentifier);
        }

        public IssueIdentifier getContextIssueIdentifier() {
            return contextIssueIdentifier;
        }

        public Issue getIssue() {
            return issue;
        }
    }

    private IssueContainer issueContainer = null;

    /**
     * Takes the issue from the extras, when they name one.
     */
    public void setState(Bundle extras) {
        IssueIdentifier issueIdentifier = extras.getParcelable(IssueContainer.EXTRA_ISSUE);
        if (issueIdentifier != null) {
            issueContainer = new IssueContainer(extras.getParcelable(IssueContainer.EXTRA_CONTEXT_ISSUE),
                    PrenlyIssueManager.getInstance().localLoadFullIssue(issueIdentifier).blockingFirst().data);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (issueContainer != null) {
            IssueContainer.putExtras(outState, issueContainer.contextIssueIdentifier, issueContainer.issue.getIdentifier());
        }
    }

    public IssueContainer getContextIssue() {
        return issueContainer;
    }

    public Issue getIssue() {
        return issueContainer == null ? null : issueContainer.issue;
    }

    public IssueIdentifier getContextIssueIdentifier() {
        return issueContainer == null ? null : issueContainer.contextIssueIdentifier;
    }

    /**
     * @return whether the app may share at all (its configuration)
     */
    public boolean isSharingAllowed() {
        AppConfig config = AppConfigUtil.INSTANCE.domainAppConfigFromJson(StorageUtils.loadAppConfig());
        return config != null && config.getSharingEnabled();
    }
}
