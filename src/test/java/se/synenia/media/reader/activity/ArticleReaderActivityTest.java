/*
 * Opens a title 3 issue from a plain FragmentActivity through IssueDownloadService and checks that
 * the intent this starts targets ArticleReaderActivity. It then builds the reader from that intent
 * and checks the first article, its section label and its template HTML, then the article two
 * pager items on. nextStartedActivity, which waits for that intent, is reused by
 * ArticleReaderTextTest.
 */
package se.synenia.media.reader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import se.synenia.domain.model.IssueIdentifier;
import se.synenia.media.reader.service.issuedownloadservice.IssueDownloadService;
import se.synenia.media.reader.testing.TestServer;

/** Opening an HTML-mode issue shows its first article in the article reader, drawn with its template; paging goes on to the next. */
@RunWith(RobolectricTestRunner.class)
public class ArticleReaderActivityTest {
    @Test
    public void htmlIssueOpensAtItsFirstArticleAndPages() {
        TestServer.start();
        LocalDate date = LocalDate.now(ZoneOffset.UTC);
        // The date moves back one week when the UTC epoch day divided by seven is odd. Epoch day
        // 20000 gives 2857, which is odd, so the date becomes 19993, which gives 2856. The issue
        // is therefore always from an even-numbered week counted from the epoch.
        if (date.toEpochDay() / 7 % 2 != 0) {
            date = date.minusDays(7);
        }
        FragmentActivity start = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        IssueDownloadService.forIssue(new IssueIdentifier(3, "3" + date.format(DateTimeFormatter.BASIC_ISO_DATE))).open();
        Intent intent = nextStartedActivity(start);
        assertEquals(ArticleReaderActivity.class.getName(), intent.getComponent().getClassName());

        ArticleReaderActivity reader = Robolectric.buildActivity(ArticleReaderActivity.class, intent).setup().get();
        // The reader gets one second of main-looper time before its first article is checked.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(102, reader.getCurrentArticleId());
        assertEquals("INTERVIEW", reader.binding.sectionNameLabel.getText().toString());
        // The HTML is what Robolectric's WebView shadow last received through loadDataWithBaseURL
        // in the resumed fragment's view.
        String html = shadowOf((WebView) reader.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f.isResumed()).findFirst().get().getView()).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("<body class=\"article_image\"><h1>"));

        // Moves two pager items on, without smooth scrolling, to reach article 103.
        reader.binding.viewPager.setCurrentItem(reader.binding.viewPager.getCurrentItem() + 2, false);
        ShadowLooper.idleMainLooper();
        assertEquals(103, reader.getCurrentArticleId());
        assertEquals("TRAVEL", reader.binding.sectionNameLabel.getText().toString());
    }

    /**
     * Polls the shadow for the next intent the activity started, running the main looper between
     * polls, and fails after 30 seconds of wall-clock time. getNextStartedActivity removes the
     * intent it returns, so each call waits for a new one.
     */
    static Intent nextStartedActivity(FragmentActivity activity) {
        long end = System.currentTimeMillis() + 30_000;
        Intent intent;
        while ((intent = shadowOf(activity).getNextStartedActivity()) == null) {
            if (System.currentTimeMillis() > end) {
                fail("no reader started");
            }
            ShadowLooper.idleMainLooper();
        }
        return intent;
    }
}
