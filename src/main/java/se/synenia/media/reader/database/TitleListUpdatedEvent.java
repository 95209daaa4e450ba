package se.synenia.media.reader.database;

/**
 * The titles the app knows (TitleCache) changed.
 */
public class TitleListUpdatedEvent {
}
