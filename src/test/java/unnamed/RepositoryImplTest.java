/*
 * Each test runs against a freshly started test server and a repository from RepositoryFactory. It
 * either calls the repository directly or waits on the first emission of its observables, then
 * checks the returned DataResult. Some tests also check side effects: what StorageUtils has on
 * disk afterwards, or whether a NoInternetConnectionEvent reached the EventBus. The last test
 * points Config.baseUrl elsewhere and clears RepositoryHolder.repository before asking the factory
 * for a repository again.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import se.synenia.domain.model.AppConfig;
import se.synenia.domain.model.HttpError;
import se.synenia.domain.model.Issue;
import se.synenia.domain.model.IssueIdentifier;
import se.synenia.domain.model.IssueInfo;
import se.synenia.domain.model.Repository;
import se.synenia.domain.model.Title;
import se.synenia.domain.model.TitleGroup;
import se.synenia.domain.model.net.DataResult;
import se.synenia.media.reader.Config;
import se.synenia.media.reader.event.net.NoInternetConnectionEvent;
import se.synenia.media.reader.testing.TestServer;
import se.synenia.media.reader.thread.EventBus;
import se.synenia.media.reader.utils.AppConfigUtil;
import se.synenia.media.reader.utils.RepositoryFactory;
import se.synenia.media.reader.utils.StorageUtils;

/** The repository as the app builds it, against the content server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RepositoryImplTest {
    private Repository repository;

    @Before
    public void setUp() {
        TestServer.start();
        repository = RepositoryFactory.INSTANCE.obtainRepo();
    }

    @Test
    public void appConfigurationIsFetchedAndStored() {
        DataResult<AppConfig> result = repository.requestAppConfiguration();
        assertTrue(result.indicatesSuccess());
        assertNotNull(result.data.getStartPage());
        // Reads the configuration back from storage and compares checksums, which shows that the
        // request also stored what it fetched.
        assertEquals(result.data.getStartPageChecksum(),
                AppConfigUtil.INSTANCE.domainAppConfigFromJson(StorageUtils.loadAppConfig()).getStartPageChecksum());
    }

    @Test
    public void titlesAndTheirGroups() {
        List<Title> titles = repository.requestTitles(0).blockingFirst().data;
        assertEquals(5, titles.size());
        // Only the second title is passed, so exactly one group is expected, and it lists only
        // title id 2.
        List<TitleGroup> groups = repository.requestTitleGroups(titles.subList(1, 2)).data;
        assertEquals(1, groups.size());
        assertEquals(List.of(2), groups.get(0).titleIds);
    }

    @Test
    public void latestIssuesThenAWholeIssueWithItsParts() throws Exception {
        List<IssueInfo> latest = repository.requestLatestIssues(1, 3).blockingFirst().data;
        assertEquals(3, latest.size());
        // The newest issue must come first, so the first publication date is later than the
        // second.
        assertTrue(latest.get(0).getPublicationDate().isAfter(latest.get(1).getPublicationDate()));

        IssueInfo free = null;
        // Goes through up to ten of the latest issues, so free ends up as the last issue in list
        // order for which checkAccess reports success.
        for (IssueInfo info : repository.requestLatestIssues(1, 10).blockingFirst().data) {
            if (repository.checkAccess(info.getIssueId()).blockingFirst().indicatesSuccess()) free = info;
        }
        DataResult<Issue> issue = repository.requestIssue(free.getIdentifier(), false);
        assertTrue(issue.indicatesSuccess());
        assertEquals(2, issue.data.getParts().size());
        assertTrue(issue.data.getPageCount() > 0);
        // Runs whatever is queued on the Robolectric main looper, so anything the request posted
        // there is done before the stored copy is read from disk.
        ShadowLooper.idleMainLooper();
        assertEquals(issue.data.getId(), StorageUtils.loadIssueFromDisk(free.getIdentifier()).getId());
    }

    @Test
    public void unknownIssueGivesAFailedResult() {
        DataResult<Issue> result = repository.requestIssue(new IssueIdentifier(1, "nope"), false);
        assertFalse(result.indicatesSuccess());
        // A failed request carries the HTTP status in a PrenlyHttpError, here 404 for an issue id
        // the server does not know.
        assertEquals(404, ((HttpError.PrenlyHttpError) result.error).getCode());
    }

    @Test
    public void noAnswerIsAFailedResultAndTellsTheApp() {
        List<Object> events = new ArrayList<>();
        Object subscriber = new Object() {
            public void onEvent(NoInternetConnectionEvent event) {
                events.add(event);
            }
        };
        EventBus.getDefault().register(subscriber);
        // Nothing is expected to answer on port 1 of the loopback address, so the request cannot
        // reach a server.
        Config.baseUrl = "http://127.0.0.1:1/api/";
        RepositoryHolder.repository = null;
        DataResult<List<IssueInfo>> result = RepositoryFactory.INSTANCE.obtainRepo().requestLatestIssues(1, 3).blockingFirst();
        // The subscriber is unregistered before the assertions run, so a failing assertion does
        // not leave it on the shared default bus.
        EventBus.getDefault().unregister(subscriber);
        assertTrue(result.error instanceof HttpError.ServerUnreachableError);
        assertFalse(events.isEmpty());
    }
}
