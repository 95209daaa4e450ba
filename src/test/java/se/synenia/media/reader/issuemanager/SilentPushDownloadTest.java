/*
 * Starting the download job twice for the same issue must leave a single unique work entry in
 * WorkManager, and that entry must require an unmetered network. The androidx startup provider is
 * registered first, so WorkManager is initialized the way the app initializes it, and the work is
 * then looked up by the issue id passed to the job.
 */
package se.synenia.media.reader.issuemanager;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import androidx.startup.InitializationProvider;
import androidx.work.NetworkType;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/** A silent push schedules the issue's download as work that waits for an unmetered network. */
@RunWith(RobolectricTestRunner.class)
public class SilentPushDownloadTest {
    @Test
    public void downloadIsScheduledOncePerIssue() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(InitializationProvider.class, "se.synenia.media.reader.androidx-startup");

        PrenlyIssueManager.getInstance().startDownloadIssueJob(context, "4", "420261201", 1L);
        // This call differs from the first only in its last argument. The single entry asserted
        // below shows that it does not add a second unit of work.
        PrenlyIssueManager.getInstance().startDownloadIssueJob(context, "4", "420261201", 2L);

        List<WorkInfo> work = WorkManager.getInstance(context).getWorkInfosForUniqueWork("420261201").get();
        assertEquals(1, work.size());
        assertEquals(NetworkType.UNMETERED, work.get(0).getConstraints().getRequiredNetworkType());
    }
}
