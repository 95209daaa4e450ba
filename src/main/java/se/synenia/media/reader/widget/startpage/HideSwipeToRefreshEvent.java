package se.synenia.media.reader.widget.startpage;

/**
 * A refresh of the start page is over: the pull-to-refresh spinner stops.
 */
public class HideSwipeToRefreshEvent {
}
