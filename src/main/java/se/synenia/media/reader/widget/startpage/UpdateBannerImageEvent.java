package se.synenia.media.reader.widget.startpage;

/**
 * The start page's images were downloaded.
 */
public class UpdateBannerImageEvent {
}
