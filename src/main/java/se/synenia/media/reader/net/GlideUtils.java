package se.synenia.media.reader.net;

import com.bumptech.glide.load.model.GlideUrl;

import se.synenia.domain.model.Media;
import se.synenia.media.reader.utils.PrenlyMediaUtils;

/**
 * Addresses for Glide of images on the media host.
 */
public final class GlideUtils {
    private GlideUtils() {
    }

    public static GlideUrl getMediaThumbnailGlideUrl(int titleId, Media media) {
        return getMediaThumbnailGlideUrl(titleId, media, 0);
    }

    /**
     * @return the media's preview image (its thumbnail, else the media itself); null for no media
     * or one that is only a link. Previews are served in one size, whatever the width.
     */
    public static GlideUrl getMediaThumbnailGlideUrl(int titleId, Media media, int width) {
        if (media == null || !media.canBeDownloaded()) {
            return null;
        }
        String id = media.getThumbnailId() != null ? media.getThumbnailId() : media.getId();
        return new GlideUrl(PrenlyMediaUtils.INSTANCE.getPrenlyMediaBaseUrl(-1) + id + "/");
    }
}
