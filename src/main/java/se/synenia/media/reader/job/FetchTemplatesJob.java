/*
 * Finds which of an issue's templates need downloading, then downloads their media and updates the
 * issue's progress record along the way. onRun asks updateTemplates for the list. Being offline or
 * a failed info request yields an empty list, which marks both template info and template data as
 * fetched and invokes the success strategy at once. Otherwise each info is wrapped for a
 * DownloadTemplateMediaJob run on this same thread. Its callbacks either mark the data fetched and
 * invoke success, or fail this job with ERROR_UNKNOWN.
 */
package se.synenia.media.reader.job;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import se.synenia.domain.model.Issue;
import se.synenia.domain.model.TemplateInfo;
import se.synenia.domain.model.net.DataResult;
import se.synenia.media.reader.database.TemplateInfoDataSource;
import se.synenia.media.reader.issuemanager.PrenlyIssueManager;
import se.synenia.media.reader.model.IssueProgressRecord;
import se.synenia.media.reader.utils.ConnectivityUtils;
import se.synenia.media.reader.utils.StorageUtils;

import timber.log.Timber;

public class FetchTemplatesJob extends IssueJob {
    private static final String TAG = "FetchArticlesJob";
    private final boolean mBackgroundCall;
    private final Issue mIssue;
    private final IssueProgressRecord mProgressRecord;
    private final SuccessStrategy<Object> mSuccessStrategy;

    public FetchTemplatesJob(Issue issue, IssueProgressRecord progressRecord, Runnable postRunnable,
                             SuccessStrategy<Object> successStrategy, FailStrategy failStrategy,
                             boolean backgroundCall) {
        super(issue.getIdentifier(), postRunnable, failStrategy);
        mIssue = issue;
        mProgressRecord = progressRecord;
        mSuccessStrategy = successStrategy;
        mBackgroundCall = backgroundCall;
    }

    @Override
    public String getTag() {
        return TAG;
    }

    @Override
    public String toString() {
        return TAG + ": " + mIssueIdentifier;
    }

    @Override
    public boolean onRun() throws InterruptedException {
        final List<TemplateInfo> templateInfos = updateTemplates(mIssue);

        // Template info is marked fetched whether or not anything is to be downloaded, so the
        // record shows it as fetched even when offline.
        mProgressRecord.setTemplateInfoFetched(mIssueIdentifier);

        if (templateInfos.isEmpty()) {
            mProgressRecord.setTemplateDataFetched(mIssueIdentifier);
            mSuccessStrategy.invoke(null);
            return true;
        }

        // The stop check sits after the info fetch and before the media download, so a stop during
        // the info fetch raises InterruptedException here instead of starting downloads.
        if (mStopped) {
            throw new InterruptedException("FetchIssueJob interrupted.");
        }

        ArrayList<DownloadTemplateMediaJob.TemplateMediaInfo> mediaInfos = new ArrayList<>(templateInfos.size());
        for (TemplateInfo info : templateInfos) {
            mediaInfos.add(new DownloadTemplateMediaJob.TemplateMediaInfo(info));
        }

        DownloadTemplateMediaJob job = new DownloadTemplateMediaJob(mIssue, mIssueIdentifier, mProgressRecord, mediaInfos, mBackgroundCall) {
            @Override
            public void onFailed() {
                FetchTemplatesJob.this.doFail(ERROR_UNKNOWN);
            }

            @Override
            public void onTemplatesFetched() {
                FetchTemplatesJob.this.mProgressRecord.setTemplateDataFetched(FetchTemplatesJob.this.mIssueIdentifier);
                FetchTemplatesJob.this.mSuccessStrategy.invoke(null);
            }
        };
        // run is called directly, not dispatched, so onRun returns only after the download job's
        // run returns; success or failure arrives through the overrides above.
        job.run();

        return true;
    }

    /**
     * Offline, it returns an empty list without reading the local store. A download exception is
     * logged and leaves the downloaded list empty, and an unsuccessful response gives null; both
     * lead to an empty result. The chosen infos are stored in TemplateInfoDataSource before their
     * media is fetched.
     */
    private List<TemplateInfo> updateTemplates(Issue issue) {
        Set<String> templates = issue.getAllTemplateNames();
        List<TemplateInfo> localTemplateInfoList, downloadedTemplateInfoList;
        if (!ConnectivityUtils.isConnectedToInternet()) {
            return new ArrayList<>();
        }
        localTemplateInfoList = TemplateInfoDataSource.getTemplateInfoList(issue.getTitleId());
        downloadedTemplateInfoList = new ArrayList<>();
        try {
            downloadedTemplateInfoList = downloadTemplateInfo(templates);
        } catch (Exception e) {
            Timber.w(e, "Could not download template");
        }
        List<TemplateInfo> templateInfosToDownload = getUpdatedInfoList(localTemplateInfoList, downloadedTemplateInfoList);
        TemplateInfoDataSource.addTemplateInfoCollection(templateInfosToDownload);
        return templateInfosToDownload;
    }

    private List<TemplateInfo> downloadTemplateInfo(Set<String> templates) {
        DataResult<List<TemplateInfo>> result = PrenlyIssueManager.getInstance().requestTemplateInfo(mIssueIdentifier,
                new ArrayList<>(templates), mBackgroundCall);
        if (result.indicatesSuccess()) {
            return result.getData();
        }
        return null;
    }

    /**
     * Keeps a downloaded info in three cases: it is absent locally; it is newer than the matching
     * local one; or the local one is not older but no file for its title id and checksum is on
     * disk. Matching relies on TemplateInfo equality through contains and indexOf. Example: local
     * time T1 and downloaded time T2 later than T1 keeps it with hasNewVersion set. Equal times
     * with the file present drops it. Equal times with the file absent keeps it without the flag.
     */
    private List<TemplateInfo> getUpdatedInfoList(List<TemplateInfo> localTemplateInfoList, List<TemplateInfo> downloadedTemplateInfoList) {

        List<TemplateInfo> updatedInfoList;

        if (downloadedTemplateInfoList == null) {
            return new ArrayList<>();
        } else {

            updatedInfoList = new ArrayList<>();
            for (TemplateInfo newInfo : downloadedTemplateInfoList) {
                if (localTemplateInfoList.contains(newInfo)) {
                    TemplateInfo oldTemplateInfo = localTemplateInfoList.get(localTemplateInfoList.indexOf(newInfo));
                    if (oldTemplateInfo.getLastModified().isBefore(newInfo.getLastModified())) {
                        newInfo.setHasNewVersion(true);
                        updatedInfoList.add(newInfo);
                    } else if (!StorageUtils.isTemplateDownloaded(newInfo.getTitleId(), newInfo.getChecksum())) {
                        updatedInfoList.add(newInfo);
                    }
                } else {
                    updatedInfoList.add(newInfo);
                }
            }
        }
        return updatedInfoList;
    }
}
