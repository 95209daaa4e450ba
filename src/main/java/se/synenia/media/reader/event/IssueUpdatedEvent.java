package se.synenia.media.reader.event;

import se.synenia.domain.model.IssueIdentifier;

/**
 * What the device knows of an issue changed (IssueInfoCache).
 */
public class IssueUpdatedEvent {
    public final IssueIdentifier mIssueIdentifier;

    public IssueUpdatedEvent(IssueIdentifier issueIdentifier) {
        mIssueIdentifier = issueIdentifier;
    }
}
