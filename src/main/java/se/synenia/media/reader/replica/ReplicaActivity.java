/*
 * Sets up the replica reader for an issue. A pager of spreads is backed by the adapter, and an ads
 * finder is told of each selected spread. An overview panel is toggled over the pager, and a
 * fragment holds the row of inserted issues. On first creation the start item comes from the
 * spread or page id in the intent; after recreation it comes from the saved member. Search boxes
 * are handed to the new activity through a static field rather than the intent.
 */
package se.synenia.media.reader.replica;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import se.synenia.domain.model.IssueIdentifier;
import se.synenia.domain.model.IssuePart;
import se.synenia.domain.model.ReplicaPage;
import se.synenia.domain.model.ReplicaSpread;
import se.synenia.media.reader.R;
import se.synenia.media.reader.activity.ArticleReaderActivity;
import se.synenia.media.reader.activity.ReadingModeActivity;
import se.synenia.media.reader.adapter.ReplicaAdapter;
import se.synenia.media.reader.databinding.ActivityReplicaBinding;
import se.synenia.media.reader.reporting.Analytics;
import se.synenia.media.reader.screens.replicaoverview.ReplicaOverviewFragment;
import se.synenia.media.reader.screens.replicaoverview.effect.OpenPageEffect;
import se.synenia.media.reader.utils.ArrayUtils;

/**
 * Reads an issue as printed: its spreads in a pager, starting at the spread (or the spread of the
 * page) asked for; an overview of all spreads, the inserted issues, and the article reader for
 * the text of the part on screen.
 */
public class ReplicaActivity extends ReadingModeActivity {
    /**
     * Intent extra keys; -1 in any of them means the value was not given.
     */
    private static final String EXTRA_SPREAD_ID = "spread_id";
    private static final String EXTRA_PAGE_ID = "page_id";
    private static final String EXTRA_ARTICLE_ID = "article_id";
    /**
     * The search hits of the page opened last; kept here, as they don't go into an intent.
     */
    private static ReplicaSearchBoxes searchBoxes = null;

    private ActivityReplicaBinding binding;
    private ReplicaAdapter adapter;
    private InterstitialAdsFinder adsFinder;
    /**
     * -1 means no spread id was given, and matchesItem then looks for the page id instead.
     */
    private int spreadId = -1;
    private int pageId = -1;

    public static void startActivity(FragmentActivity callingActivity, IssueIdentifier contextIssueIdentifier,
                                     IssueIdentifier issueIdentifier, int spreadId, int pageId, ReplicaSearchBoxes searchBoxes) {
        // The static field is set before the launch, so the new activity's onCreate gives its
        // adapter whatever was set last.
        ReplicaActivity.searchBoxes = searchBoxes;
        callingActivity.startActivity(intent(callingActivity, contextIssueIdentifier, issueIdentifier)
                .putExtra(EXTRA_SPREAD_ID, spreadId).putExtra(EXTRA_PAGE_ID, pageId));
    }

    /**
     * Opens the issue with the article in the article reader over it.
     */
    public static void startArticleActivity(FragmentActivity callingActivity, IssueIdentifier contextIssueIdentifier,
                                            IssueIdentifier issueIdentifier, int articleId) {
        callingActivity.startActivity(intent(callingActivity, contextIssueIdentifier, issueIdentifier)
                .putExtra(EXTRA_ARTICLE_ID, articleId));
    }

    /**
     * Both launch paths share these extras, which carry the context issue and the issue to show.
     */
    private static Intent intent(FragmentActivity callingActivity, IssueIdentifier contextIssueIdentifier,
                                 IssueIdentifier issueIdentifier) {
        Bundle extras = new Bundle();
        IssueContainer.putExtras(extras, contextIssueIdentifier, issueIdentifier);
        return new Intent(callingActivity, ReplicaActivity.class).putExtras(extras);
    }

    /**
     * @return whether the item shows the spread, else the page, the activity was opened at
     */
    public static boolean matchesItem(ReplicaActivity activity, ReplicaAdapter.Item item) {
        // A spread id takes precedence: when one is set, the page id is ignored, even if it would
        // also match.
        if (activity.spreadId != -1) {
            return item.getSpread().getId() == activity.spreadId;
        }
        // Otherwise the item matches when any page of its spread has the page id.
        for (ReplicaPage page : item.getSpread().getPages()) {
            if (page.getId() == activity.pageId) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityReplicaBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        // setState runs before getIssue and getContextIssueIdentifier are used below. It reads the
        // intent on first creation and the saved bundle after a recreation.
        setState(savedInstanceState == null ? getIntent().getExtras() : savedInstanceState);
        // The ids are read from the intent even after recreation, so a spreadId changed by
        // openPage is not kept across a recreation.
        spreadId = getIntent().getIntExtra(EXTRA_SPREAD_ID, -1);
        pageId = getIntent().getIntExtra(EXTRA_PAGE_ID, -1);

        adapter = new ReplicaAdapter(getContextIssueIdentifier(), getIssue(), activityThread, searchBoxes);
        binding.replicaPager.setAdapter(adapter);
        // The finder starts loading the title's ads here; until they arrive, spreadSelected shows
        // nothing.
        adsFinder = new InterstitialAdsFinder(this, getIssue());
        binding.replicaPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Each selected spread is reported by its first page and then offered to the ads
                // finder.
                Analytics.sendReplicaPageOpen(ReplicaActivity.this, getIssue(), adapter.getItem(position).getSpread().getPages().get(0));
                adsFinder.spreadSelected(position);
            }
        });
        // On first creation the start is the index the adapter finds for the predicate built from
        // this activity. After recreation it is the item position saved by onSaveInstanceState.
        int start = savedInstanceState == null ? adapter.indexOf(new ReplicaPredicate(this))
                : ReplicaPersistentMember.fromBundle(savedInstanceState).getItemPosition();
        // A negative start is clamped to the first item. Passing false jumps to the item without
        // animation.
        binding.replicaPager.setCurrentItem(Math.max(0, start), false);

        // The button toggles the overview: it shows the overview when it is not visible and hides
        // it otherwise.
        binding.overviewButton.setOnClickListener(v -> showOverview(binding.overviewContainer.getVisibility() != View.VISIBLE));
        binding.textButton.setOnClickListener(v -> {
            // Opens the article reader at the first article of the current spread's part, or with
            // -1 when no part matches the spread's slug.
            IssuePart part = partOf(adapter.getItem(binding.replicaPager.getCurrentItem()).getSpread());
            ArticleReaderActivity.startActivity(this, getContextIssueIdentifier(), getIssue(),
                    part == null ? -1 : part.getFirstArticleId());
        });
        // This runs only on first creation. After recreation the fragment manager brings the
        // attachments fragment back, and the article asked for by the intent has already been
        // opened.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.attachments_container, new ReplicaAttachmentsFragment()).commit();
            int articleId = getIntent().getIntExtra(EXTRA_ARTICLE_ID, -1);
            if (articleId != -1) {
                ArticleReaderActivity.startActivity(this, getContextIssueIdentifier(), getIssue(), articleId);
            }
        }
    }

    /**
     * Returns the first part the slug predicate accepts, or null when none does.
     */
    private IssuePart partOf(ReplicaSpread spread) {
        ArrayUtils.Predicate predicate = new ReplicaPredicate(spread.getPartSlug());
        for (IssuePart part : getIssue().getParts()) {
            if (predicate.test(part)) {
                return part;
            }
        }
        return null;
    }

    private void showOverview(boolean show) {
        if (show) {
            // Each time the overview is shown, a new fragment replaces any old one. Hiding only
            // changes visibility and leaves the fragment in place.
            getSupportFragmentManager().beginTransaction().replace(R.id.overview_container, new ReplicaOverviewFragment()).commit();
        }
        binding.overviewContainer.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public int getCurrentSpreadPosition() {
        return binding.replicaPager.getCurrentItem();
    }

    /**
     * Shows the spread of this issue, or opens the other issue's reader at it.
     */
    public void openPage(OpenPageEffect effect) {
        // Within the same issue, the new spread id is set before the predicate is built, so items
        // are matched by spread. A negative index lands on item 0.
        if (effect.getIssueIdentifier().equals(getIssue().getIdentifier())) {
            spreadId = effect.getSpreadId();
            binding.replicaPager.setCurrentItem(Math.max(0, adapter.indexOf(new ReplicaPredicate(this))), false);
            showOverview(false);
        } else {
            // Another issue opens in a new reader at that spread, with no search boxes. This
            // reader finishes, so back does not return to it.
            startActivity(this, getContextIssueIdentifier(), effect.getIssueIdentifier(), effect.getSpreadId(), -1, null);
            finish();
        }
    }

    public void postAttachmentJob(ReplicaAttachmentsView.AttachmentJob job) {
        // Attachment jobs run on the same worker thread the adapter was given.
        activityThread.addLast(job);
    }

    @Override
    public void onBackPressed() {
        // Back closes the overview first; only when the overview is hidden does back leave the
        // activity.
        if (binding.overviewContainer.getVisibility() == View.VISIBLE) {
            showOverview(false);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the current item's position and whether it is a page, so onCreate can bring the
        // pager back to it through fromBundle.
        ReplicaAdapter.Item item = adapter.getItem(binding.replicaPager.getCurrentItem());
        ReplicaPersistentMember member = ReplicaPersistentMember.fromId(getContextIssueIdentifier(), item.getPosition(), item.isPage());
        member.setItem(item);
        member.saveInstanceState(outState);
    }
}
