package se.synenia.media.reader.database;

/**
 * IssueInfoCache took new infos of a title from the server.
 */
public final class IssueListUpdatedEvent {
    public final int titleId;

    IssueListUpdatedEvent(int titleId) {
        this.titleId = titleId;
    }
}
