/*
 * Shows one article of the activity's issue as parsed text and connects it to the reader that
 * reads aloud. onCreateView parses the article into DocumentFragments, stacks their views in a
 * padded vertical layout inside a ScrollView, and gathers them into a Document. The reader is kept
 * in a plain field rather than in the arguments, so it is null after the system recreates the
 * fragment. In that case the text views are not wired to it and onResume does nothing. Settings
 * events restyle the fragments while the view exists, and onDestroyView recycles those that hold
 * resources.
 */
package se.synenia.media.reader.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;

import java.util.List;

import se.synenia.domain.model.Article;
import se.synenia.domain.model.Issue;
import se.synenia.media.reader.activity.ArticleReaderActivity;
import se.synenia.media.reader.dialog.ReaderSettingsDialog;
import se.synenia.media.reader.event.ReaderTextSettingsChangedEvent;
import se.synenia.media.reader.model.DisplayMode;
import se.synenia.media.reader.model.ReaderSettingsValues;
import se.synenia.media.reader.model.articlereader.ArticleParser;
import se.synenia.media.reader.model.articlereader.DocumentFragment;
import se.synenia.media.reader.model.articlereader.RecyclableFragment;
import se.synenia.media.reader.reader.Document;
import se.synenia.media.reader.reader.Reader;
import se.synenia.media.reader.utils.ViewUtils;

/**
 * An article as text (ArticleParser) in the reader's settings. On screen it is the document the
 * reader reads aloud; reading goes on here when the article reader is reading, and at the end of
 * the text the reader steps to the next page.
 */
public class ReaderPageFragment extends BaseFragment {
    private static final String ARG_ARTICLE_ID = "article_id";

    private Reader reader = null;
    private List<DocumentFragment> fragments = null;
    private Document document = null;

    public static ReaderPageFragment newInstance(int articleId, Reader reader) {
        Bundle args = new Bundle();
        args.putInt(ARG_ARTICLE_ID, articleId);
        ReaderPageFragment fragment = new ReaderPageFragment();
        fragment.setArguments(args);
        fragment.reader = reader;
        return fragment;
    }

    /**
     * Runs from the reader's end-of-text callback set in onResume; the fragment must still be
     * attached, since requireActivity throws otherwise.
     */
    public static void handleEndOfText(ReaderPageFragment fragment) {
        ((ArticleReaderActivity) fragment.requireActivity()).autoStep();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Issue issue = ((ArticleReaderActivity) requireActivity()).getIssue();
        LinearLayout layout = new LinearLayout(requireContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        // The same 16 dp padding goes on all four sides of the text column.
        int padding = ViewUtils.dpToPx(16);
        layout.setPadding(padding, padding, padding, padding);
        for (Article article : issue.getArticles()) {
            // The id must be one of the issue's articles; otherwise fragments stays null and the
            // loop below throws NullPointerException.
            if (article.getId() == requireArguments().getInt(ARG_ARTICLE_ID)) {
                fragments = ArticleParser.parse(issue, article);
            }
        }
        for (DocumentFragment fragment : fragments) {
            layout.addView(fragment.getView(requireContext()));
            // Both spacing arguments get 8 dp, converted to pixels for this device.
            fragment.setParagraphSpacing(requireContext(), ViewUtils.dpToPx(8), ViewUtils.dpToPx(8));
            if (reader != null) {
                // Text views are wired to the reader only when one was handed in through
                // newInstance.
                fragment.initTextViews(requireContext(), reader);
            }
        }
        document = new Document(requireContext(), fragments.toArray(new DocumentFragment[0]));
        ScrollView view = new ScrollView(requireContext());
        view.addView(layout);
        // The stored settings are applied at creation; later changes arrive through
        // ReaderTextSettingsChangedEvent.
        applyValues(view, ReaderSettingsDialog.getValues(requireContext()));
        return view;
    }

    private void applyValues(View view, ReaderSettingsValues values) {
        view.setBackgroundColor(values.getDisplayMode().getColor(DisplayMode.ColorType.backgroundColor, requireContext()));
        for (DocumentFragment fragment : fragments) {
            fragment.applyValues(requireContext(), values);
        }
    }

    /**
     * getView is null before onCreateView and after onDestroyView, so events outside that window
     * are ignored.
     */
    public void onEventMainThread(ReaderTextSettingsChangedEvent event) {
        if (getView() != null) {
            applyValues(getView(), event.values);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (reader != null) {
            // Each resume points the reader at this page's document, so the page resumed last is
            // the one the reader holds.
            reader.setDocument(document, () -> handleEndOfText(this));
            // Reading restarts on resume only if the activity reports that reading is on;
            // otherwise the document is just loaded.
            if (((ArticleReaderActivity) requireActivity()).isReading()) {
                reader.startReading();
            }
        }
    }

    @Override
    public void onDestroyView() {
        // The list itself is kept, but onCreateView parses it anew, so a recreated view never
        // reuses recycled fragments.
        for (DocumentFragment fragment : fragments) {
            if (fragment instanceof RecyclableFragment) {
                ((RecyclableFragment) fragment).recycle();
            }
        }
        super.onDestroyView();
    }
}
