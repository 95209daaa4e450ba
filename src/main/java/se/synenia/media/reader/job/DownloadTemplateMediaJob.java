/*
 * First registers every template in the progress record at a fixed weight of 256, so the total is
 * known before any fetch: three templates give 768. It then fetches them one by one. Each zip is
 * downloaded beside its directory, unpacked into a ".new" sibling and then moved into place in
 * place of the old copy. The first template that fails is logged and reported through onFailed,
 * and the run stops. Templates fetched earlier stay.
 */
package se.synenia.media.reader.job;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import se.synenia.domain.model.Issue;
import se.synenia.domain.model.IssueIdentifier;
import se.synenia.domain.model.TemplateInfo;
import se.synenia.media.reader.model.IssueProgressRecord;
import se.synenia.media.reader.utils.StorageUtils;

import timber.log.Timber;

/**
 * Downloads templates (zip files on the media host, by checksum) and unpacks each into its
 * directory (StorageUtils.getTemplateDir), in place of an older copy. Ends with onTemplatesFetched,
 * or onFailed at the first template that could not be had.
 */
public abstract class DownloadTemplateMediaJob implements Runnable {
    public static class TemplateMediaInfo {
        public final TemplateInfo templateInfo;

        public TemplateMediaInfo(TemplateInfo templateInfo) {
            this.templateInfo = templateInfo;
        }
    }

    private final IssueIdentifier mIssueIdentifier;
    private final IssueProgressRecord mProgressRecord;
    private final ArrayList<TemplateMediaInfo> mTemplates;

    public DownloadTemplateMediaJob(Issue issue, IssueIdentifier issueIdentifier, IssueProgressRecord progressRecord,
                                    ArrayList<TemplateMediaInfo> templates, boolean backgroundCall) {
        mIssueIdentifier = issueIdentifier;
        mProgressRecord = progressRecord;
        mTemplates = templates;
    }

    public abstract void onFailed();

    public abstract void onTemplatesFetched();

    @Override
    public void run() {
        for (TemplateMediaInfo template : mTemplates) {
            // The weight 256 is not the file's size, so progress advances in equal steps per
            // template.
            mProgressRecord.addMediaEntry(mIssueIdentifier, template.templateInfo.getChecksum(), 256);
        }
        for (TemplateMediaInfo template : mTemplates) {
            TemplateInfo info = template.templateInfo;
            try {
                fetch(info);
            } catch (IOException e) {
                Timber.w(e, "Template %s", info.getName());
                onFailed();
                // Returning here means onTemplatesFetched is never reached after onFailed.
                return;
            }
            mProgressRecord.setMediaFetched(mIssueIdentifier, info.getChecksum());
        }
        onTemplatesFetched();
    }

    private static void fetch(TemplateInfo info) throws IOException {
        File dir = new File(StorageUtils.getTemplateDir(info.getTitleId(), info.getChecksum()));
        File zip = new File(dir.getPath() + ".zip");
        File unpacked = new File(dir.getPath() + ".new");
        // Clears what an earlier interrupted unpack left, so old entries don't mix into this one.
        StorageUtils.deleteDirectory(unpacked);
        DownloadMediaJob.download(info.getChecksum(), zip);
        try (InputStream in = Files.newInputStream(zip.toPath()); ZipInputStream entries = new ZipInputStream(in)) {
            for (ZipEntry entry; (entry = entries.getNextEntry()) != null; ) {
                File file = new File(unpacked, entry.getName());
                // The trailing separator also rejects a sibling that merely shares the prefix,
                // such as "x.new2" for "x.new". An entry like "../a" resolves outside the
                // directory and fails the template.
                if (!file.getCanonicalPath().startsWith(unpacked.getCanonicalPath() + File.separator)) {
                    throw new IOException("Bad entry " + entry.getName());
                }
                // Directory entries are skipped; a file's parent directories are made when the
                // file is written.
                if (!entry.isDirectory()) {
                    file.getParentFile().mkdirs();
                    // Copying from the ZipInputStream reads only the current entry's data.
                    Files.copy(entries, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        } finally {
            // The zip goes in every case. After a failure the ".new" directory stays until the
            // next fetch clears it.
            zip.delete();
        }
        // The old copy is deleted only once unpacking has succeeded. A failed rename becomes an
        // IOException and so onFailed.
        StorageUtils.deleteDirectory(dir);
        if (!unpacked.renameTo(dir)) {
            throw new IOException("Could not keep template " + info.getName());
        }
    }
}
