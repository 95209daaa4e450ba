/*
 * Collects the distinct schema checksums of the issue's articles and downloads each one that has
 * no file yet from StorageUtils.getDocumentSchemaFile, using DownloadMediaJob.download. Each
 * checksum is then marked in the progress record, and the whole set goes to the success strategy.
 * As an IssueJob step, a stop ends the run with InterruptedException. A download's IOException
 * fails the step through doFail.
 */
package se.synenia.media.reader.job;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import se.synenia.domain.model.Article;
import se.synenia.domain.model.Issue;
import se.synenia.media.reader.model.IssueProgressRecord;
import se.synenia.media.reader.utils.StorageUtils;

/**
 * Downloads the layout schemas of an issue's articles that are not on the device yet.
 */
public class DownloadDocumentSchemasJob extends IssueJob {
    private final Issue mIssue;
    private final IssueProgressRecord mProgressRecord;
    private final SuccessStrategy<Collection<String>> mSuccessStrategy;

    public DownloadDocumentSchemasJob(Issue issue, IssueProgressRecord progressRecord, Runnable restart,
                                      SuccessStrategy<Collection<String>> successStrategy, FailStrategy failStrategy,
                                      boolean backgroundCall) {
        super(issue.getIdentifier(), restart, failStrategy);
        mIssue = issue;
        mProgressRecord = progressRecord;
        mSuccessStrategy = successStrategy;
    }

    /**
     * @return the checksums of the schemas the issue's articles use
     */
    public static Collection<String> collectSchemas(Issue issue) {
        // A LinkedHashSet drops repeats and keeps first-seen order: schemas a, null, b, a give [a,
        // b]. With no schemas, onRun downloads nothing and still reports success with the empty
        // set.
        Set<String> schemas = new LinkedHashSet<>();
        for (Article article : issue.getArticles()) {
            if (article.getDocumentSchema() != null) {
                schemas.add(article.getDocumentSchema());
            }
        }
        return schemas;
    }

    @Override
    public String getTag() {
        return "DownloadDocumentSchemasJob";
    }

    @Override
    public boolean onRun() throws InterruptedException {
        Collection<String> schemas = collectSchemas(mIssue);
        for (String checksum : schemas) {
            // Checked before every download, so a stop takes effect between files.
            checkStopped();
            File file = StorageUtils.getDocumentSchemaFile(checksum);
            try {
                if (!file.exists()) {
                    DownloadMediaJob.download(checksum, file);
                }
            } catch (IOException e) {
                // Ends at the first failed file: the later schemas are not tried and the success
                // strategy is not invoked.
                doFail(e);
                return false;
            }
            // Also reached for files already present. The record counts a checksum only once, and
            // only if addMediaEntry registered it.
            mProgressRecord.setMediaFetched(mIssueIdentifier, checksum);
        }
        mSuccessStrategy.invoke(schemas);
        return true;
    }
}
