package se.synenia.media.reader.imageloader;

import se.synenia.domain.model.IssueIdentifier;
import se.synenia.domain.model.Media;

/**
 * Glide model of a media's thumbnail in an issue (the media itself when it has none); loaded by
 * IssueMediaGlideModule's loader from the device, downloaded first when it is not there.
 */
public class IssueMediaThumbnail {
    public final IssueIdentifier issueIdentifier;
    public final Media media;

    public IssueMediaThumbnail(IssueIdentifier issueIdentifier, Media media) {
        this.issueIdentifier = issueIdentifier;
        this.media = media;
    }

    /**
     * Glide's cache key.
     */
    @Override
    public String toString() {
        return issueIdentifier.getIssueId() + "/" + media.getId();
    }
}
