package se.synenia.media.reader.event;

import se.synenia.domain.model.IssueIdentifier;

/**
 * A downloaded issue was deleted from the device.
 */
public class IssueManagerDeletedEvent {
    public final IssueIdentifier issueIdentifier;

    public IssueManagerDeletedEvent(IssueIdentifier issueIdentifier) {
        this.issueIdentifier = issueIdentifier;
    }
}
