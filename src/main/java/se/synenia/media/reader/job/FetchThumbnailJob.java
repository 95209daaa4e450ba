/*
 * Supplies a local path to a media thumbnail and hands it to a listener, reusing one already on
 * disk or generated and otherwise downloading it in the background. One constructor wraps a
 * BitmapListener in DefaultThumbnailAvailableListener, which decodes a scaled bitmap from the
 * path; the other takes a path listener directly. The stopped flag is checked at each hand-off, so
 * a stopped job reports onFailed instead of delivering. stop is also passed on to the download job
 * once one has started.
 */
package se.synenia.media.reader.job;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import se.synenia.domain.model.IssueIdentifier;
import se.synenia.domain.model.Media;
import se.synenia.media.reader.thread.Dispatch;
import se.synenia.media.reader.utils.BitmapUtils;
import se.synenia.media.reader.utils.ConnectivityUtils;
import se.synenia.media.reader.utils.MediaThumbnailUtil;
import se.synenia.media.reader.utils.ThumbnailBitmapUtil;

import kotlin.Unit;

import timber.log.Timber;

public abstract class FetchThumbnailJob extends Job {
    private IssueIdentifier issueIdentifier;
    private Media media;
    private int boundsWidth;
    private final ThumbnailAvailableListener listener;
    /**
     * Set only once a download starts; stop uses it to cancel that download as well.
     */
    private DownloadIssueMediaJob downloadJob = null;

    public FetchThumbnailJob(IssueIdentifier issueIdentifier, int boundsWidth, int boundsHeight, BitmapListener listener, Media media) {
        this.issueIdentifier = issueIdentifier;
        this.boundsWidth = boundsWidth;
        this.media = media;
        this.listener = new DefaultThumbnailAvailableListener(listener, boundsWidth, boundsHeight);
    }

    public FetchThumbnailJob(IssueIdentifier issueIdentifier, int measuredSize, ThumbnailAvailableListener thumbnailAvailableListener, Media thumbnail) {
        this.issueIdentifier = issueIdentifier;
        this.boundsWidth = measuredSize;
        this.listener = thumbnailAvailableListener;
        this.media = thumbnail;
    }

    @Override
    public boolean onRun() {
        if (mStopped) {
            onFailed();
            return false;
        }

        String existingThumbPath = MediaThumbnailUtil.INSTANCE.findPathForExistingOrGeneratedThumbnail(issueIdentifier, media, boundsWidth);
        // An empty path means no usable thumbnail exists yet, so the job falls through to the
        // network.
        if (!existingThumbPath.isEmpty()) {
            notifyThumbnailAvailable(existingThumbPath);
            return true;
        }

        if (!ConnectivityUtils.isConnectedToInternet()) {
            onFailed();
            return false;
        }

        // The download is dispatched to a background thread, so onRun returns true before the
        // thumbnail exists; delivery happens later in the download callback.
        runDownloadThumbnail();
        return true;
    }

    private void notifyThumbnailAvailable(String existingThumbPath) {
        if (mStopped) {
            onFailed();
        } else {
            // A null path comes from the download callback and means the stored thumbnail path
            // must be looked up after the download.
            if (existingThumbPath == null) {
                existingThumbPath = MediaThumbnailUtil.INSTANCE.getExistingThumbnailPath(issueIdentifier, media);
            }
            listener.onThumbnailAvailable(existingThumbPath);
        }
    }

    private void runDownloadThumbnail() {
        downloadJob = MediaThumbnailUtil.INSTANCE.createDownloadJobForMediaThumbnail(
                issueIdentifier,
                media,
                boundsWidth,
                (downloadedMedia, success) -> {
                    notifyThumbnailAvailable(null);
                    return Unit.INSTANCE;
                }
        );
        Dispatch.async.bg(downloadJob);
    }

    @Override
    public boolean shouldReRunOnThrowable(Throwable throwable) {
        Timber.e(throwable);
        onFailed();
        return false;
    }

    @Override
    public void stop() {
        super.stop();
        if (downloadJob != null) {
            downloadJob.stop();
        }
    }

    public abstract void onFailed();

    public interface ThumbnailAvailableListener {
        void onThumbnailAvailable(String pathToLocalFile);
    }

    /**
     * As an inner class it reads the enclosing job's mStopped, media and onFailed, so each
     * instance belongs to one job.
     */
    public class DefaultThumbnailAvailableListener implements ThumbnailAvailableListener {
        private  BitmapListener listener;
        private int boundsWidth;
        private int boundsHeight;

        public DefaultThumbnailAvailableListener(BitmapListener listener, int boundsWidth, int boundsHeight) {
            this.listener = listener;
            this.boundsWidth = boundsWidth;
            this.boundsHeight = boundsHeight;
        }

        @Override
        public void onThumbnailAvailable(String pathToLocalFile) {
            BitmapFactory.Options scaledOptions =
                    BitmapUtils.createScaledOptions(pathToLocalFile, boundsWidth, boundsHeight);
            if (mStopped) onFailed(); else {
                try {
                    Bitmap bitmap = ThumbnailBitmapUtil.loadThumbnailBitmapFromLocalFile(pathToLocalFile, scaledOptions);
                    // The job may be stopped while decoding, so the new bitmap is recycled instead
                    // of being handed out.
                    if (mStopped) {
                        if (bitmap != null && !bitmap.isRecycled())  bitmap.recycle();
                        onFailed();
                    } else {
                        if (bitmap == null)  onFailed();
                        else listener.onThumbnailFetched(media.getThumbnailId(), bitmap);
                    }
                } catch (OutOfMemoryError error) {
                    // Running out of memory while decoding is logged at debug level and turned
                    // into an ordinary onFailed.
                    Timber.d(Log.getStackTraceString(error));
                    onFailed();
                }
            }
        }
    }

    public interface BitmapListener {
        void onThumbnailFetched(String id, Bitmap thumb);
    }
}
