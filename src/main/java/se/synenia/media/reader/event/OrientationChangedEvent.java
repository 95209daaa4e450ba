package se.synenia.media.reader.event;

/**
 * The screen turned between portrait and landscape.
 */
public class OrientationChangedEvent {
}
