/*
 * Runs DownloadMediaJob over the Media of a list of issue media. Each file is named by its
 * download id inside the adapter's directory. Per-media results and the end of the run are passed
 * on to the Adapter.
 */
package se.synenia.media.reader.job;

import java.io.File;
import java.io.IOException;
import java.util.List;

import se.synenia.domain.model.IssueMedia;
import se.synenia.domain.model.Media;
import se.synenia.media.reader.utils.ArrayUtils;

/**
 * Downloads media of an issue (or their thumbnails) into the adapter's directory, named by id.
 */
public class DownloadIssueMediaJob extends DownloadMediaJob {
    public interface Adapter {
        void onMediaDownloaded(Media media);

        void onMediaCompleted(Media media, boolean success);

        void onJobFinished();

        String getTargetPathForSavingFile();
    }

    private final Adapter mAdapter;
    private final boolean mThumbnails;

    /**
     * @param thumbnails whether to download each media's thumbnail instead of the media
     */
    public DownloadIssueMediaJob(int titleId, int thumbnailWidth, boolean backgroundCall, List<IssueMedia> mediaList,
                                 Adapter adapter, boolean thumbnails) {
        super(ArrayUtils.convert(mediaList, issueMedia -> issueMedia.media));
        mAdapter = adapter;
        mThumbnails = thumbnails;
    }

    @Override
    protected String getDownloadId(Media media) {
        // The thumbnail is used only when asked for and present. With thumbnails on, thumbnail id
        // "t1" and id "m1" give "t1"; with thumbnails off, or with no thumbnail id, they give
        // "m1".
        return mThumbnails && media.getThumbnailId() != null ? media.getThumbnailId() : media.getId();
    }

    @Override
    protected File getTargetFile(Media media) {
        // Because the file name is the download id, a thumbnail and its full media are kept in
        // different files.
        return new File(mAdapter.getTargetPathForSavingFile(), getDownloadId(media));
    }

    @Override
    protected void onMediaCompleted(Media media, IOException error) {
        // Both outcomes reach onMediaCompleted, including a file that was already on the device;
        // only success also reaches onMediaDownloaded.
        if (error == null) {
            mAdapter.onMediaDownloaded(media);
        }
        mAdapter.onMediaCompleted(media, error == null);
    }

    @Override
    protected void onFinished() {
        // Also called after a stop, so the adapter always hears the run end.
        mAdapter.onJobFinished();
    }
}
