package se.synenia.media.reader.job;

import java.io.File;
import java.io.IOException;
import java.util.List;

import se.synenia.domain.model.IssueIdentifier;
import se.synenia.domain.model.Media;
import se.synenia.media.reader.utils.StorageUtils;

/**
 * Downloads the media of one article (or section) into its folder of the issue.
 */
public abstract class DownloadArticleMediaJob extends DownloadMediaJob {
    private final String mDirectory;

    /**
     * @param targetPath the article's folder (StorageUtils.getArticleMediaDir)
     */
    public DownloadArticleMediaJob(IssueIdentifier issueIdentifier, String targetPath, List<Media> mediaList,
                                   boolean backgroundCall) {
        super(mediaList);
        mDirectory = StorageUtils.getArticleMediaDir(issueIdentifier, targetPath);
    }

    /**
     * After each media, whether or not it could be downloaded.
     */
    public abstract void onMediaFetched(Media media, boolean success);

    public abstract void onDone();

    public abstract void onFailed(Throwable e);

    /**
     * Called for each media that was downloaded.
     *
     * @return whether its file is in place
     */
    public boolean mediaDownloaded(Media media) {
        return getTargetFile(media).exists();
    }

    @Override
    protected File getTargetFile(Media media) {
        return new File(mDirectory, media.getId());
    }

    @Override
    protected void onMediaCompleted(Media media, IOException error) {
        if (error == null) {
            mediaDownloaded(media);
        } else {
            onFailed(error);
        }
        onMediaFetched(media, error == null);
    }

    @Override
    protected void onFinished() {
        onDone();
    }
}
