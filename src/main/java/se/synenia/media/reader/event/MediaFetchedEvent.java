package se.synenia.media.reader.event;

import se.synenia.domain.model.Media;
import se.synenia.media.reader.thread.EventBus;

/**
 * A media file (or its thumbnail) is now on the device.
 */
public class MediaFetchedEvent {
    public final Media media;
    public final boolean thumbnail;

    public MediaFetchedEvent(Media media, boolean thumbnail) {
        this.media = media;
        this.thumbnail = thumbnail;
    }

    public static void post(Media media, boolean thumbnail) {
        EventBus.getDefault().post(new MediaFetchedEvent(media, thumbnail));
    }
}
