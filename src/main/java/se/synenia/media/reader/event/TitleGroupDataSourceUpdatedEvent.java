package se.synenia.media.reader.event;

import se.synenia.media.reader.database.TitleGroupDataSource;

/**
 * The title groups of a data source changed.
 */
public class TitleGroupDataSourceUpdatedEvent {
    public final TitleGroupDataSource dataSource;

    public TitleGroupDataSourceUpdatedEvent(TitleGroupDataSource dataSource) {
        this.dataSource = dataSource;
    }
}
