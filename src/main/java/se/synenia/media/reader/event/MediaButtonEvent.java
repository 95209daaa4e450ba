package se.synenia.media.reader.event;

/**
 * A media button (e.g. a headset's play/pause) was pressed; posted sticky.
 */
public class MediaButtonEvent {
}
