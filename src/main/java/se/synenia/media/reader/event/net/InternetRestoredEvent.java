package se.synenia.media.reader.event.net;

/**
 * The device is connected to the internet again.
 */
public class InternetRestoredEvent {
}
