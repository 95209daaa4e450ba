package se.synenia.media.reader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import se.synenia.domain.model.Article;
import se.synenia.domain.model.Issue;
import se.synenia.domain.model.IssueIdentifier;
import se.synenia.media.reader.service.issuedownloadservice.IssueDownloadService;
import se.synenia.media.reader.testing.RecordingCallback;
import se.synenia.media.reader.testing.TestServer;

import unnamed.TtsManager;

/** A replica issue's articles as text in the article reader: read aloud in order, and shared. */
@RunWith(RobolectricTestRunner.class)
public class ArticleReaderTextTest {
    private String host;
    private ArticleReaderActivity reader;

    @Before
    public void openArticle() {
        host = TestServer.start().host();
        LocalDate date = LocalDate.now(ZoneOffset.UTC);
        IssueIdentifier id = new IssueIdentifier(1, "1" + date.minusDays(date.toEpochDay() % 4).format(DateTimeFormatter.BASIC_ISO_DATE));
        RecordingCallback callback = new RecordingCallback();
        IssueDownloadService.forIssue(id).with(callback).fetch();
        idleUntil(() -> callback.events.contains("downloaded") || callback.events.contains("failed"));
        Bundle extras = new Bundle();
        ReadingModeActivity.IssueContainer.putExtras(extras, id, id);
        extras.putInt("article_id", 102);
        reader = Robolectric.buildActivity(ArticleReaderActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ArticleReaderActivity.class).putExtras(extras)).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @Test
    public void readsTheArticleAloudInOrderThenTheNext() {
        reader.binding.playButton.performClick();
        ShadowLooper.idleMainLooper();

        List<String> spoken = shadowOf((TextToSpeech) ReflectionHelpers.getField(TtsManager.getInstance(), "tts")).getSpokenTextList();
        Article first = article(102);
        List<String> expected = new ArrayList<>(List.of(first.getName()));
        expected.addAll(Arrays.asList(first.getBody().replaceAll("<[^>]+>", "").split("(?<=\\.) ")));
        assertEquals(expected, spoken.subList(0, expected.size()));
        assertEquals(article(103).getName(), spoken.get(expected.size()));
    }

    @Test
    public void sharingAnArticleShowsItsLink() {
        reader.shareArticle(article(102));
        Dialog progress = ShadowDialog.getLatestDialog();
        idleUntil(() -> !progress.isShowing());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        assertEquals(List.of(host + "/share/" + reader.getIssue().getId() + "/articles/102"), texts(reader.getWindow().getDecorView(),
                com.google.android.material.R.id.snackbar_text));
    }

    private Article article(int id) {
        Issue issue = reader.getIssue();
        return issue.getArticles().stream().filter(a -> a.getId() == id).findFirst().get();
    }

    private static List<String> texts(View view, int id) {
        List<String> texts = new ArrayList<>();
        if (view.getId() == id) {
            texts.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.addAll(texts(((ViewGroup) view).getChildAt(i), id));
        }
        return texts;
    }

    private static void idleUntil(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            ShadowLooper.idleMainLooper();
        }
    }
}
