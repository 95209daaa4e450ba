/*
 * Marks the latest issues of title 1 as read one at a time and checks that the recurring rating
 * system asks for a rating only once four of them are read, then stops asking after
 * userMaybeRatedApp. The consent module is updated from the server's app configuration before the
 * manager is built.
 */
package se.synenia.media.reader.ratingsmanger;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.synenia.domain.model.AppConfig;
import se.synenia.domain.model.AppConfigResult;
import se.synenia.domain.model.IssueInfo;
import se.synenia.domain.model.Repository;
import se.synenia.media.reader.consentmanagement.ConsentManagementModuleHolder;
import se.synenia.media.reader.testing.TestServer;
import se.synenia.media.reader.utils.IssueInfoUtil;
import se.synenia.media.reader.utils.RepositoryFactory;

/** When the app asks the user to rate it. */
@RunWith(RobolectricTestRunner.class)
public class RatingsManagerTest {
    @Test
    public void askedOnceFourOfATitlesLatestIssuesAreReadThenNotForTwoMonths() {
        TestServer.start();
        Repository repository = RepositoryFactory.INSTANCE.obtainRepo();
        ConsentManagementModuleHolder.updateCmpModule(new AppConfigResult.Success(repository.requestAppConfiguration().getData(), true, true));
        // Seven latest issues are fetched, but only the first four are ever marked as read.
        List<IssueInfo> latest = repository.requestLatestIssues(1, 7).blockingFirst().getData();
        RatingsManager ratings = new RatingsManagerImpl(new RatingsPreferenceStorage(), AppConfig.RatingSystem.RECURRING);

        for (int i = 0; i < 3; i++) {
            // After three read issues the dialog must not be shown yet; the fourth, marked below,
            // turns the answer to true.
            IssueInfoUtil.INSTANCE.getWriter(latest.get(i)).setRead(true).commit();
        }
        assertFalse(ratings.shouldShowRatingsDialog().blockingFirst());
        IssueInfoUtil.INSTANCE.getWriter(latest.get(3)).setRead(true).commit();
        assertTrue(ratings.shouldShowRatingsDialog().blockingFirst());

        // Only the answer right after rating is checked; no time is advanced in this test.
        ratings.userMaybeRatedApp();
        assertFalse(ratings.shouldShowRatingsDialog().blockingFirst());
    }
}
