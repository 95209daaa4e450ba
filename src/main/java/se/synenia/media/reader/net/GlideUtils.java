package se.synenia.media.reader.net;

import com.bumptech.glide.load.model.GlideUrl;

import se.synenia.domain.model.Media;
import se.synenia.media.reader.utils.PrenlyMediaUtils;

/**
 * Glide addresses of images on the media host.
 */
public final class GlideUtils {
    private GlideUtils() {
    }

    public static GlideUrl getMediaThumbnailGlideUrl(int titleId, Media media) {
        return getMediaThumbnailGlideUrl(titleId, media, 0);
    }

    /**
     * The media's scaled preview image, else the image itself; the host serves one size, whatever
     * the view's width.
     *
     * @return null without media
     */
    public static GlideUrl getMediaThumbnailGlideUrl(int titleId, Media media, int width) {
        if (media == null) {
            return null;
        }
        String id = media.getThumbnailId() != null ? media.getThumbnailId() : media.getId();
        return new GlideUrl(PrenlyMediaUtils.INSTANCE.getPrenlyMediaBaseUrl(-1) + id + "/");
    }
}
