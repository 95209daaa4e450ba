package se.synenia.media.reader.event;

import se.synenia.domain.model.IssueIdentifier;
import se.synenia.domain.model.Title;

/**
 * The server refused the user access; the issue or title is null when the refusal names none.
 */
public class AccessDeniedEvent {
    public final IssueIdentifier issueIdentifier;
    public final String message;
    public final Title title;

    public AccessDeniedEvent(IssueIdentifier issueIdentifier, String message, Title title) {
        this.issueIdentifier = issueIdentifier;
        this.message = message;
        this.title = title;
    }
}
