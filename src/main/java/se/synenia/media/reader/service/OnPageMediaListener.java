package se.synenia.media.reader.service;

import java.util.List;

import se.synenia.domain.model.Media;

/**
 * Receives the media of one page of an issue (an article with its children, or a section).
 */
public interface OnPageMediaListener {
    void onPageMedia(int partId, List<Media> media);
}
