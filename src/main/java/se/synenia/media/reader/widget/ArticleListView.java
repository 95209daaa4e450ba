/*
 * A scrolling, initially hidden column of article name rows built on a vertical LinearLayout.
 * listState rebuilds the rows only when the state carries a different list instance, then bolds
 * the row at the state's selected index. setColorsForReaderSettings recolours the existing rows
 * and keeps the foreground colour for rows built later. A tap on a row looks up the
 * ArticleReaderViewModel from the view's context, which must be a ViewModelStoreOwner.
 */
package se.synenia.media.reader.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStoreOwner;

import java.util.List;

import se.synenia.domain.model.Article;
import se.synenia.media.reader.model.DisplayMode;
import se.synenia.media.reader.model.ReaderSettingsValues;
import se.synenia.media.reader.screens.articlereader.ArticleListState;
import se.synenia.media.reader.screens.articlereader.ArticleReaderViewModel;
import se.synenia.media.reader.utils.ViewUtils;

/**
 * The article reader's list of articles over the pages, the one on screen in bold; tapping one
 * tells the activity's ArticleReaderViewModel.
 */
public class ArticleListView extends ScrollView {
    private final LinearLayout rows;
    /**
     * Null until the first listState call, so the first call that carries a list builds the rows.
     */
    private List<Article> articles = null;
    /**
     * Default text colour until setColorsForReaderSettings runs; rows made by listState take
     * whatever value is held at that moment.
     */
    private int foregroundColor = 0xFF222222;

    public ArticleListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        addView(rows);
        setVisibility(GONE);
    }

    public void displayList() {
        setVisibility(VISIBLE);
    }

    public void hideArticleList() {
        setVisibility(GONE);
    }

    public boolean isOpen() {
        return getVisibility() == VISIBLE;
    }

    public void setColorsForReaderSettings(ReaderSettingsValues values) {
        setBackgroundColor(values.getDisplayMode().getColor(DisplayMode.ColorType.backgroundColor, getContext()));
        foregroundColor = values.getDisplayMode().getColor(DisplayMode.ColorType.foregroundColor, getContext());
        // Every child of rows is a TextView made by listState, so the cast holds.
        for (int i = 0; i < rows.getChildCount(); i++) {
            ((TextView) rows.getChildAt(i)).setTextColor(foregroundColor);
        }
    }

    public void listState(ArticleListState state) {
        // This is a reference comparison: an equal list in a new instance still rebuilds, while
        // the same instance keeps its rows and listeners.
        if (state.getArticles() != articles) {
            articles = state.getArticles();
            rows.removeAllViews();
            for (Article article : articles) {
                TextView row = new TextView(getContext());
                int padding = ViewUtils.dpToPx(12);
                row.setPadding(padding, padding, padding, padding);
                row.setText(article.getName());
                row.setTextColor(foregroundColor);
                // The context is cast to ViewModelStoreOwner, so the view must sit in such an
                // owner; the provider returns that owner's existing view model rather than a new
                // one.
                row.setOnClickListener(v -> new ViewModelProvider((ViewModelStoreOwner) getContext())
                        .get(ArticleReaderViewModel.class).articleSelected(article.getId()));
                rows.addView(row);
            }
        }
        // Runs on every call, even without a rebuild, so moving the selection only changes
        // typefaces; an index outside the rows, for example -1, leaves all rows normal.
        for (int i = 0; i < rows.getChildCount(); i++) {
            ((TextView) rows.getChildAt(i)).setTypeface(null, i == state.getNewSelectedIndex() ? Typeface.BOLD : Typeface.NORMAL);
        }
    }
}
