package se.synenia.media.reader.job;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import se.synenia.domain.model.Media;
import se.synenia.media.reader.thread.Task;
import se.synenia.media.reader.utils.PrenlyMediaUtils;

/**
 * Downloads media files from the media host, one after another, skipping those already on the
 * device. It succeeds when every file is there at the end.
 */
public abstract class DownloadMediaJob implements Task {
    private final List<Media> mMediaList;
    private volatile boolean mStopped;
    private boolean mSuccess;

    protected DownloadMediaJob(List<Media> mediaList) {
        mMediaList = mediaList;
    }

    public List<Media> getMediaList() {
        return mMediaList;
    }

    /**
     * @return the file the media is kept in
     */
    protected abstract File getTargetFile(Media media);

    /**
     * After each media: error is null when it is on the device.
     */
    protected abstract void onMediaCompleted(Media media, IOException error);

    /**
     * After the last media, or at a stop.
     */
    protected abstract void onFinished();

    /**
     * @return the id of the file to download for the media
     */
    protected String getDownloadId(Media media) {
        return media.getId();
    }

    @Override
    public void run() {
        mSuccess = true;
        for (Media media : mMediaList) {
            if (mStopped) {
                mSuccess = false;
                break;
            }
            File file = getTargetFile(media);
            try {
                if (!file.exists()) {
                    download(getDownloadId(media), file);
                }
                onMediaCompleted(media, null);
            } catch (IOException e) {
                mSuccess = false;
                onMediaCompleted(media, e);
            }
        }
        onFinished();
    }

    @Override
    public boolean completedSuccessfully() {
        return mSuccess;
    }

    @Override
    public void stop() {
        mStopped = true;
    }

    /**
     * Downloads the media file with the id into target; target appears only when complete. Each
     * call writes a part file of its own, so two loads of one thumbnail at once both succeed.
     */
    public static void download(String mediaId, File target) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(
                PrenlyMediaUtils.INSTANCE.getPrenlyMediaBaseUrl(-1) + mediaId + "/").openConnection();
        connection.setConnectTimeout(30_000);
        connection.setReadTimeout(30_000);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new FileNotFoundException("Media " + mediaId + ": HTTP " + connection.getResponseCode());
            }
            target.getParentFile().mkdirs();
            File part = File.createTempFile(target.getName(), ".part", target.getParentFile());
            try (InputStream in = connection.getInputStream()) {
                Files.copy(in, part.toPath(), StandardCopyOption.REPLACE_EXISTING);
                Files.move(part.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } finally {
                part.delete();
            }
        } finally {
            connection.disconnect();
        }
    }
}
