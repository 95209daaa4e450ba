/*
 * Shares article 102 from two issues, one of title 1 and one of title 3, and records either the
 * shared link or "failed". The success runnable reads the chooser from Robolectric's activity
 * shadow, so it only works once the job has started that chooser. The expected results show that
 * title 1 shares articles and title 3 does not.
 */
package se.synenia.media.reader.job;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import se.synenia.media.reader.testing.TestServer;
import se.synenia.media.reader.utils.ParametrizedRunnable;

/** Sharing an article sends its link out, or fails where the title doesn't share articles. */
@RunWith(RobolectricTestRunner.class)
public class ShareArticleJobTest {
    private final List<String> results = new ArrayList<>();

    @Test
    public void linkOfASharedArticleOrFailure() {
        String host = TestServer.start().host();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The date is formatted as yyyyMMdd and appended to a title id to form each issue id.
        String date = LocalDate.now(ZoneOffset.UTC).format(DateTimeFormatter.BASIC_ISO_DATE);

        share(activity, "1" + date);
        share(activity, "3" + date);

        // The link is made of the server host, /share/, the issue id, /articles/ and the article
        // id.
        assertEquals(List.of("shared " + host + "/share/1" + date + "/articles/102", "failed"), results);
    }

    private void share(Activity activity, String issueId) {
        new ShareArticleJob(activity, issueId, 102, () -> results.add("failed"), new ParametrizedRunnable<String>() {
            @Override
            public void run() {
                Intent chooser = shadowOf(activity).getNextStartedActivity();
                // The chooser wraps the share intent in EXTRA_INTENT, and that inner intent
                // carries the link as its text.
                results.add("shared " + chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
            }
        }).run();
    }
}
