/*
 * Walks from the start activity into the replica reader of a title 1 issue and on to its text
 * view. It checks reading aloud with the TtsManager engine: order, end of issue, a failed engine
 * and a missing language. It also checks the faster-rate button, sharing, the picture slideshow,
 * an outbound link with its analytics event, and closing. openArticle leaves every test in the
 * reader at article 102; the helpers find views on the resumed page and send taps.
 */
package se.synenia.media.reader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.measurement.api.AppMeasurementSdk;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import se.synenia.domain.model.Article;
import se.synenia.domain.model.Issue;
import se.synenia.domain.model.IssueIdentifier;
import se.synenia.media.reader.model.articlereader.SlideshowViewPager;
import se.synenia.media.reader.replica.ReplicaActivity;
import se.synenia.media.reader.screens.ScreenTesting;
import se.synenia.media.reader.service.issuedownloadservice.IssueDownloadService;
import se.synenia.media.reader.testing.TestServer;
import se.synenia.media.reader.widget.ReaderTextView;

import unnamed.TtsManager;

/**
 * A free replica issue of the stand-in's Morning Post in the replica reader's text view, at its first
 * article (102, three pictures; 103 ends with a link out of the app): read aloud, shared, its pictures
 * and links opened, and left.
 */
@RunWith(RobolectricTestRunner.class)
public class ArticleReaderTextTest {
    private String host;
    /**
     * Kept so closeStart can take the start activity through pause, stop and destroy after each
     * test.
     */
    private ActivityController<StartPageActivity> start;
    /**
     * Kept so the leaving test can destroy the reader itself.
     */
    private ActivityController<ArticleReaderActivity> controller;
    private ArticleReaderActivity reader;

    @Before
    public void openArticle() {
        host = TestServer.start().host();
        // The speech engine of an earlier test's application is gone.
        ReflectionHelpers.setStaticField(TtsManager.class, "instance", null);
        // From the app's start, with consent to Firebase Analytics given in the intro.
        ScreenTesting.startServer();
        start = Robolectric.buildActivity(StartPageActivity.class).setup();
        ScreenTesting.answerConsentIntro(2);
        // Goes back epochDay % 4 days to the nearest day divisible by four: epoch day 20002 gives
        // 2, so the issue is from 20000. The identifier is the title id followed by that date in
        // basic ISO form.
        LocalDate date = LocalDate.now(ZoneOffset.UTC);
        IssueDownloadService.forIssue(new IssueIdentifier(1, "1" + date.minusDays(date.toEpochDay() % 4)
                .format(DateTimeFormatter.BASIC_ISO_DATE))).open();
        // nextStartedActivity pops the intent that the open started from the start activity, and
        // the replica reader is built from it.
        ReplicaActivity replica = Robolectric.buildActivity(ReplicaActivity.class,
                ArticleReaderActivityTest.nextStartedActivity(start.get())).setup().get();
        // The text button of the replica reader starts the article reader, whose intent is then
        // taken from the replica activity in the same way.
        replica.findViewById(se.synenia.media.reader.R.id.text_button).performClick();
        controller = Robolectric.buildActivity(ArticleReaderActivity.class, ArticleReaderActivityTest.nextStartedActivity(replica)).setup();
        reader = controller.get();
        // One second of main-looper time passes before the first article is checked.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(102, reader.getCurrentArticleId());
    }

    /**
     * Only the start activity is torn down here, after every test.
     */
    @After
    public void closeStart() {
        start.pause().stop().destroy();
    }

    @Test
    public void readsTheArticleAloudInOrderThenTheNext() {
        reader.binding.playButton.performClick();
        ShadowLooper.idleMainLooper();

        // The spoken list comes from Robolectric's shadow of the TextToSpeech held in TtsManager's
        // private tts field, which records each text passed to speak.
        List<String> spoken = shadowOf((TextToSpeech) ReflectionHelpers.getField(TtsManager.getInstance(), "tts")).getSpokenTextList();
        Article first = article(102);
        List<String> expected = new ArrayList<>(List.of(first.getName()));
        // Expected speech is the title, then the body with its tags removed, split at each space
        // that follows a period, with the period kept on its sentence. A body of "<p>One.
        // Two.</p>" gives "One." and "Two.".
        expected.addAll(Arrays.asList(first.getBody().replaceAll("<[^>]+>", "").split("(?<=\\.) ")));
        // Only the first entries are compared. The entry right after them must be article 103's
        // name, so reading goes on into the next article.
        assertEquals(expected, spoken.subList(0, expected.size()));
        assertEquals(article(103).getName(), spoken.get(expected.size()));
    }

    @Test
    public void readingAloudThatEndsWithTheIssueShowsThePlayButton() {
        // Goes to the pager's last item, so reading starts at the end of the issue.
        reader.binding.viewPager.setCurrentItem(reader.binding.viewPager.getAdapter().getCount() - 1, false);
        ShadowLooper.idleMainLooper();
        reader.binding.playButton.performClick();
        ShadowLooper.idleMainLooper();

        // Once the looper is idle, reading has run out, and the buttons are back in their stopped
        // state.
        assertEquals(View.VISIBLE, reader.binding.playButton.getVisibility());
        assertEquals(View.GONE, reader.binding.pauseButton.getVisibility());
    }

    @Test
    public void aSpeechEngineThatFailsToStartShowsTheHelp() {
        // The shadow's init listener is the one TtsManager registered, and it passes the status on
        // to onInit through Dispatch.async.main. ERROR there sets failed, so the next speak emits
        // on speechUnavailable instead of speaking.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.ERROR);
        assertPlayShowsTheHelp();
    }

    @Test
    public void aSpeechEngineWithoutTheTitlesLanguageShowsTheHelp() {
        // The engine starts; the device has no voice for the title's en-GB.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // SUCCESS makes onInit apply the stored language, and languageMissing turns true when
        // setLanguage answers below LANG_AVAILABLE. The private flag is read reflectively until
        // the main looper has run that step.
        idleUntil(() -> ReflectionHelpers.<Boolean>getField(TtsManager.getInstance(), "languageMissing"));
        assertPlayShowsTheHelp();
    }

    private void assertPlayShowsTheHelp() {
        // Idling first lets an onInit handed to the main thread run before play is pressed, so
        // failed or languageMissing is already set when speak checks them.
        ShadowLooper.idleMainLooper();
        reader.binding.playButton.performClick();
        ShadowLooper.idleMainLooper();

        // The help is the fragment tagged TtsModalDialog, and the play button stays visible
        // because nothing is being spoken.
        assertNotNull(reader.getSupportFragmentManager().findFragmentByTag("TtsModalDialog"));
        assertEquals(View.VISIBLE, reader.binding.playButton.getVisibility());
    }

    @Test
    public void aCancelledPressOnTheFasterButtonStepsOnceAndTheNextPressStillSteps() {
        View faster = reader.binding.rateImageMaximum;
        int rate = reader.binding.speedBar.getProgress();
        long now = SystemClock.uptimeMillis();
        // A press that ends in ACTION_CANCEL 50 ms after the down, with no ACTION_UP.
        faster.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        faster.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_CANCEL, 1, 1, 0));
        // After a full second of looper time following the cancel, the bar has moved by exactly
        // one step, not more.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(rate + 1, reader.binding.speedBar.getProgress());

        // A plain tap afterwards must still move the bar one more step.
        tap(faster, 1, 1);
        assertEquals(rate + 2, reader.binding.speedBar.getProgress());
    }

    @Test
    public void sharingTheArticleSendsItsLink() {
        assertEquals(View.VISIBLE, reader.binding.shareButton.getVisibility());
        reader.binding.shareButton.performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        // Sharing shows a progress dialog first, and the chooser is looked for only after that
        // dialog is hidden.
        idleUntil(() -> !progress.isShowing());

        Intent chooser = shadowOf(reader).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The shared text is the test server's host followed by /share/, the issue id and
        // /articles/102, which is the article on screen.
        assertEquals(host + "/share/" + reader.getIssue().getId() + "/articles/102",
                chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void tappingAPictureOfTheArticleOpensTheSlideshowAtIt() {
        // The first SlideshowViewPager found on the page in view holds article 102's three
        // pictures.
        SlideshowViewPager pictures = find(page(), SlideshowViewPager.class::isInstance);
        assertEquals(3, pictures.getAdapter().getCount());
        pictures.setCurrentItem(1, false);
        ShadowLooper.idleMainLooper();
        // The tap goes to the centre of the pager, which now shows its second picture (index 1).
        tap(pictures, pictures.getWidth() / 2f, pictures.getHeight() / 2f);

        Intent intent = shadowOf(reader).getNextStartedActivity();
        assertEquals(SlideshowActivity.class.getName(), intent.getComponent().getClassName());
        SlideshowActivity slideshow = Robolectric.buildActivity(SlideshowActivity.class, intent).setup().get();
        // The slideshow's own pager opens at the same index, 1.
        assertEquals(1, ((ViewPager) slideshow.findViewById(android.R.id.list)).getCurrentItem());
    }

    @Test
    public void aLinkOutOfTheAppOpensInTheBrowserAndIsReported() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // Granted at install on a device; Firebase re-checks them after a second.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        BlockingQueue<String> reported = new LinkedBlockingQueue<>();
        // Each external_url_clicked event puts its URL into a blocking queue. The poll below waits
        // up to 20 seconds and returns null on timeout, so the assertion fails instead of hanging.
        AppMeasurementSdk.getInstance(app).registerOnMeasurementEventListener((origin, name, params, timestamp) -> {
            if (name.equals("external_url_clicked")) reported.add(params.getString("external_url"));
        });
        reader.binding.viewPager.setCurrentItem(reader.binding.viewPager.getCurrentItem() + 1, false);
        ShadowLooper.idleMainLooper();
        // One page on is article 103. The link is the first ReaderTextView, searched depth first,
        // whose first character carries a URLSpan.
        ReaderTextView link = find(page(), v -> v instanceof ReaderTextView
                && ((Spanned) ((ReaderTextView) v).getText()).getSpans(0, 1, URLSpan.class).length > 0);
        tap(link, 1, 1);

        Intent browser = shadowOf(reader).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.com/morning-post/more", browser.getDataString());
        // The browser gets the link itself, and the same address is reported as external_url.
        assertEquals("https://example.com/morning-post/more", reported.poll(20, TimeUnit.SECONDS));
    }

    @Test
    public void leavingTheReaderAfterArticlesWithPicturesThrowsNothing() {
        reader.binding.closeButton.performClick();
        assertTrue(reader.isFinishing());
        // The controller takes the finishing reader through pause, stop and destroy; the test
        // passes if none of these throws.
        controller.pause().stop().destroy();
    }

    private Article article(int id) {
        Issue issue = reader.getIssue();
        // get() throws NoSuchElementException when the issue has no article with that id.
        return issue.getArticles().stream().filter(a -> a.getId() == id).findFirst().get();
    }

    /** The page on screen. */
    private View page() {
        // The first resumed fragment found is taken as the page in view.
        return reader.getSupportFragmentManager().getFragments().stream().filter(Fragment::isResumed).findFirst().get().getView();
    }

    /**
     * Searches depth first, parent before children, and returns the first view that passes the
     * test, or null. Because the cast is unchecked, a wrong T fails only at the caller.
     */
    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View view, Predicate<View> test) {
        if (test.test(view)) {
            return (T) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), test);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Sends a down and an up at the same point 50 ms apart, then idles the looper so the
        // resulting click is handled before the caller checks.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    private static void idleUntil(java.util.function.BooleanSupplier condition) {
        // Gives up after 30 seconds of wall-clock time; each pass runs the tasks the main looper
        // has ready.
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            ShadowLooper.idleMainLooper();
        }
    }
}
