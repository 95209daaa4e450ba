/*
 * Shows an article's image and video fragments full screen in a pager, one per page. startActivity
 * copies them into a static list that onCreate hands to ContainerSlideShowAdapter, so
 * startActivity has to run before each launch, and all instances share that list. When the
 * activity finishes after being started with isReading, it posts a sticky MediaButtonEvent.
 */
package se.synenia.media.reader.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import se.synenia.domain.model.Article;
import se.synenia.domain.model.Issue;
import se.synenia.media.reader.event.MediaButtonEvent;
import se.synenia.media.reader.model.articlereader.ContainerSlideShowAdapter;
import se.synenia.media.reader.model.articlereader.DocumentFragment;
import se.synenia.media.reader.model.articlereader.FragmentImageReference;
import se.synenia.media.reader.model.articlereader.FragmentVideoReference;
import se.synenia.media.reader.model.articlereader.FragmentReference;
import se.synenia.media.reader.thread.EventBus;

/**
 * An article's media full screen, one per page. Reading aloud, stopped while it is shown, goes on
 * when it is closed.
 */
public class SlideshowActivity extends AppCompatActivity {
    private static final String EXTRA_IS_READING = "is_reading";
    private static final String EXTRA_START_INDEX = "start_index";
    /**
     * Static, so the fragments reach onCreate without going through the Intent; each startActivity
     * replaces the list.
     */
    private static List<DocumentFragment> shownFragments = new ArrayList<>();

    public static void startActivity(Context context, Issue issue, Article article, List<DocumentFragment> fragments,
                                     boolean isReading, int startIndex) {
        // New fragments: the given ones' views stay in the article.
        shownFragments = new ArrayList<>();
        // Other fragment kinds are dropped, and startIndex is used as an index into this filtered
        // list; e.g. fragments text, image, video give two pages, and startIndex 1 shows the
        // video.
        for (DocumentFragment fragment : fragments) {
            if (fragment instanceof FragmentImageReference) {
                shownFragments.add(new FragmentImageReference(issue, article, ((FragmentReference) fragment).getReference(), 0));
            } else if (fragment instanceof FragmentVideoReference) {
                shownFragments.add(new FragmentVideoReference(issue, article, ((FragmentReference) fragment).getReference(), 0));
            }
        }
        context.startActivity(new Intent(context, SlideshowActivity.class)
                .putExtra(EXTRA_IS_READING, isReading).putExtra(EXTRA_START_INDEX, startIndex));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewPager pager = new ViewPager(this);
        pager.setId(android.R.id.list);
        pager.setBackgroundColor(Color.BLACK);
        pager.setAdapter(new ContainerSlideShowAdapter(this, shownFragments));
        // false jumps straight to the start page without the scroll animation; ViewPager clamps an
        // index past the last page.
        pager.setCurrentItem(getIntent().getIntExtra(EXTRA_START_INDEX, 0), false);
        setContentView(pager);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // isFinishing leaves out destruction for a configuration change, so the event is posted
        // only when the slideshow is really closed.
        if (isFinishing() && getIntent().getBooleanExtra(EXTRA_IS_READING, false)) {
            EventBus.getDefault().postSticky(new MediaButtonEvent());
        }
    }
}
