package se.synenia.media.reader.event;

import se.synenia.media.reader.database.IssueComponentDataSource;

/**
 * The issues of a data source changed.
 */
public class IssuesUpdatedEvent {
    public final IssueComponentDataSource dataSource;

    public IssuesUpdatedEvent(IssueComponentDataSource dataSource) {
        this.dataSource = dataSource;
    }
}
