package se.synenia.media.reader.job;

import se.synenia.media.reader.thread.Dispatch;
import se.synenia.media.reader.utils.StorageUtils;

/**
 * Deletes the files of the start pages other than the current one, in the background.
 */
public class DeleteOldStartPagesJob implements Runnable {
    private final String mChecksum;

    /**
     * @param checksum the current start page's
     */
    public DeleteOldStartPagesJob(String checksum) {
        mChecksum = checksum;
    }

    public void execute() {
        Dispatch.async.bg(this);
    }

    @Override
    public void run() {
        StorageUtils.deleteStartPagesExcept(mChecksum);
    }
}
