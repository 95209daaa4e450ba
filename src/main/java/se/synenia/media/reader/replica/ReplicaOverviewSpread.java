/*
 * Renders one two-page spread in the replica overview: two page thumbnails, a page-number label
 * and a loading indicator, inside a ConstraintLayout inflated from XML. onFinishInflate binds the
 * child views and installs the shadow backgrounds, so it must run before set, setSelected,
 * setIsLoading or setPageClickListener, which use those views. set registers the view on the event
 * bus and fills it from the media and page numbers. It shows or hides each image, chooses which
 * label is visible, sets padding so two pages sit edge to edge, and starts the thumbnail loads.
 * recycle unregisters from the bus and releases loaded bitmaps. Clicks report the issue, the
 * spread id and the tapped page's number to a PageClickListener.
 */
package se.synenia.media.reader.replica;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import se.synenia.domain.model.IssueIdentifier;
import se.synenia.domain.model.Media;
import se.synenia.media.reader.R;
import se.synenia.media.reader.base.ui.contract.Font;
import se.synenia.media.reader.base.ui.contract.FontWeight;
import se.synenia.media.reader.drawable.BoxShadowDrawable;
import se.synenia.media.reader.drawable.CustomBitmapDrawable;
import se.synenia.media.reader.screens.replicaoverview.adapter.viewholder.PageClickListener;
import se.synenia.media.reader.thread.EventBus;
import se.synenia.media.reader.utils.ViewUtils;

public class ReplicaOverviewSpread extends ConstraintLayout {

    /**
     * These fields hold the values last given to set; click dispatch reads them at tap time, so a
     * reused view reports the spread it now shows.
     */
    private IssueIdentifier issueIdentifier = null;
    private int spreadId = -1;
    private int leftPageNumber = -1;
    private int rightPageNumber = -1;
    private ImageView leftImageView = null;
    private ImageView rightImageView = null;
    private TextView spreadLabelLeft = null;
    private TextView spreadLabelRight = null;
    private View loadingView = null;
    /**
     * Copy of the View selected state, read by the shadow adapters.
     */
    private boolean selected = false;

    public ReplicaOverviewSpread(final Context context) {
        super(context);
    }

    public ReplicaOverviewSpread(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public ReplicaOverviewSpread(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Static helpers read the spread's fields when the click happens, not when the listener is
     * installed.
     */
    private static void dispatchLeftPageClick(final ReplicaOverviewSpread spread, final PageClickListener pageClickListener,
                                              final View v) {
        pageClickListener.onPageClick(spread.issueIdentifier, spread.spreadId, spread.leftPageNumber);
    }

    private static void dispatchRightPageClick(final ReplicaOverviewSpread spread, final PageClickListener pageClickListener,
                                               final View v) {
        pageClickListener.onPageClick(spread.issueIdentifier, spread.spreadId, spread.rightPageNumber);
    }

    /**
     * Uses the issueIdentifier stored by set; set assigns it before calling the loaders.
     */
    private void loadLeftMedia(Media media) {
        ThumbnailImageLoader.loadThumbnail(issueIdentifier, media, leftImageView);
    }

    private void loadRightMedia(Media media) {
        ThumbnailImageLoader.loadThumbnail(issueIdentifier, media, rightImageView);
    }

    /**
     * Backgrounds are built once; each adapter reads selected and the other image's visibility
     * whenever it is queried, so later set and setSelected calls change the edges without new
     * drawables.
     */
    private void updateShadows() {
        leftImageView.setBackground(new BoxShadowDrawable(
                0xFFF7F7F8, 0x40000000, 0xFF4A90E2,
                new BoxShadowDrawable.StandardAdapter(0, ViewUtils.dpToPx(4), ViewUtils.dpToPx(4)) {
                    @Override
                    public boolean[] queryEnabledSelectionEdges() {
                        final boolean selected = ReplicaOverviewSpread.this.selected;
                        selectionEdges[0] = selected;
                        selectionEdges[1] = selected;
                        // The left image drops its index-2 selection edge while the right image is
                        // visible, and the right image does the same with index 0, so a selected
                        // pair is not outlined on the side between the pages.
                        selectionEdges[2] = selected && (rightImageView.getVisibility() != View.VISIBLE);
                        selectionEdges[3] = selected;
                        return selectionEdges;
                    }

                    @Override
                    public boolean[] queryEnabledShadowEdges() {
                        shadowEdges[0] = true;
                        shadowEdges[1] = true;
                        // Shadows follow the same visibility rule as the selection edge, but
                        // regardless of selection.
                        shadowEdges[2] = rightImageView.getVisibility() != View.VISIBLE;
                        shadowEdges[3] = true;
                        return shadowEdges;
                    }
                }
        ));
        rightImageView.setBackground(new BoxShadowDrawable(
                0xFFF7F7F8, 0x40000000, 0xFF4A90E2,
                new BoxShadowDrawable.StandardAdapter(0, ViewUtils.dpToPx(4), ViewUtils.dpToPx(4)) {
                    @Override
                    public boolean[] queryEnabledSelectionEdges() {
                        final boolean selected = ReplicaOverviewSpread.this.selected;
                        // Mirror of the left image: index 0 is dropped while the left page is
                        // visible.
                        selectionEdges[0] = selected && (leftImageView.getVisibility() != View.VISIBLE);
                        selectionEdges[1] = selected;
                        selectionEdges[2] = selected;
                        selectionEdges[3] = selected;
                        return selectionEdges;
                    }

                    @Override
                    public boolean[] queryEnabledShadowEdges() {
                        shadowEdges[0] = leftImageView.getVisibility() != View.VISIBLE;
                        shadowEdges[1] = true;
                        shadowEdges[2] = true;
                        shadowEdges[3] = true;
                        return shadowEdges;
                    }
                }
        ));
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        // Children are bound once after inflation, and the other methods use them without null
        // checks.
        leftImageView = findViewById(R.id.left_image_view);
        rightImageView = findViewById(R.id.right_image_view);
        spreadLabelLeft = findViewById(R.id.spread_label_left);
        spreadLabelRight = findViewById(R.id.spread_label_right);
        loadingView = findViewById(R.id.loading_view);
        Typeface regular = Font.LATO.getTypeface(getContext(), FontWeight.REGULAR);
        spreadLabelLeft.setTypeface(regular);
        spreadLabelRight.setTypeface(regular);
        // Shadows are installed before any set call, and requestLayout remeasures with the new
        // backgrounds.
        updateShadows();
        requestLayout();
    }

    /**
     * Unregisters so a recycled spread gets no bus events; issueIdentifier is cleared, but
     * spreadId and the page numbers keep their values until the next set.
     */
    public void recycle() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        this.issueIdentifier = null;
        // Only CustomBitmapDrawable bitmaps are released; the drawable itself stays on the image.
        if (leftImageView != null) {
            Drawable drawable = leftImageView.getDrawable();
            if (drawable instanceof CustomBitmapDrawable) {
                ((CustomBitmapDrawable) drawable).releaseBitmap();
            }
        }
        if (rightImageView != null) {
            Drawable drawable = rightImageView.getDrawable();
            if (drawable instanceof CustomBitmapDrawable) {
                ((CustomBitmapDrawable) drawable).releaseBitmap();
            }
        }
    }

    public void set(
            int id,
            int leftNumber, int rightNumber,
            Media leftMedia,
            Media rightMedia,
            IssueIdentifier issueIdentifier,
            boolean isSelected
    ) {
        // Checked because set runs on every bind, so rebinding does not register the same view
        // again; recycle is the matching unregister.
        if (! EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        String pageNumberFormat = getContext().getString(se.synenia.media.reader.base.R.string.pagenum_format);
        // A negative left number shows a dash on both labels. Equal numbers show that one page,
        // e.g. 1 and 1 give 1. Otherwise the right label reads left-right, e.g. 2 and 3 give 2-3,
        // while the left label shows 2.
        if (leftNumber < 0) {
            spreadLabelLeft.setText(String.format(pageNumberFormat, "-"));
            spreadLabelRight.setText(String.format(pageNumberFormat, "-"));
        } else if (leftNumber == rightNumber) {
            spreadLabelLeft.setText(String.format(pageNumberFormat, Integer.toString(leftNumber)));
            spreadLabelRight.setText(String.format(pageNumberFormat, Integer.toString(leftNumber)));
        } else {
            spreadLabelLeft.setText(String.format(pageNumberFormat, Integer.toString(leftNumber)));
            spreadLabelRight.setText(String.format(pageNumberFormat, leftNumber + "-" + rightNumber));
        }

        // Also recolours both labels and invalidates the view.
        setSelected(isSelected);

        this.issueIdentifier = issueIdentifier;
        this.spreadId = id;
        this.leftPageNumber = leftNumber;
        this.rightPageNumber = rightNumber;

        final boolean hasLeftPage;
        final boolean hasRightPage;

        if (leftMedia == null) {
            // INVISIBLE rather than GONE keeps the missing page's space in the ConstraintLayout;
            // the shadow adapters count either as not visible.
            leftImageView.setVisibility(View.INVISIBLE);
            hasLeftPage = false;
        } else {
            leftImageView.setVisibility(View.VISIBLE);
            hasLeftPage = true;
        }
        if (rightMedia == null) {
            rightImageView.setVisibility(View.INVISIBLE);
            hasRightPage = false;
        } else {
            rightImageView.setVisibility(View.VISIBLE);
            hasRightPage = true;
        }

        // The left label is used only for a lone left page; every other case, including no pages,
        // shows the right label.
        if (hasLeftPage && !hasRightPage) {
            spreadLabelLeft.setVisibility(View.VISIBLE);
            spreadLabelRight.setVisibility(View.GONE);
        } else {
            spreadLabelLeft.setVisibility(View.GONE);
            spreadLabelRight.setVisibility(View.VISIBLE);
        }

        int margin = ViewUtils.dpToPx(4);
        // Left adds 2 and right adds 1, giving 0 none, 1 right only, 2 left only and 3 both. Both
        // pages give 3, the default branch, which pads every side except the inner ones (the left
        // image's right, the right image's left), so the images meet edge to edge.
        switch ((hasLeftPage ? 2 : 0) | (hasRightPage ? 1 : 0)) {
            case 0:
                leftImageView.setPadding(0, 0, 0, 0);
                rightImageView.setPadding(0, 0, 0, 0);
                break;
            case 1:
                leftImageView.setPadding(0, 0, 0, 0);
                rightImageView.setPadding(margin, margin, margin, margin);
                break;
            case 2:
                leftImageView.setPadding(margin, margin, margin, margin);
                rightImageView.setPadding(0, 0, 0, 0);
                break;
            default:
                leftImageView.setPadding(margin, margin, 0, margin);
                rightImageView.setPadding(0, margin, margin, margin);
        }
        // Both loads run even when a media is null.
        loadLeftMedia(leftMedia);
        loadRightMedia(rightMedia);
    }

    public void setIsLoading(boolean isLoading) {
        loadingView.setVisibility(isLoading ? View.VISIBLE : View.GONE);
    }

    public void setPageClickListener(final PageClickListener pageClickListener) {
        // A null listener clears both handlers, leaving the pages unclickable.
        if (pageClickListener != null) {
            leftImageView.setOnClickListener(v -> dispatchLeftPageClick(this, pageClickListener, v));
            rightImageView.setOnClickListener(v -> dispatchRightPageClick(this, pageClickListener, v));
        } else {
            leftImageView.setOnClickListener(null);
            rightImageView.setOnClickListener(null);
        }
    }

    @Override
    public void setSelected(boolean selected) {
        // The local flag is what the shadow adapters read; invalidate requests a redraw to show
        // the new state.
        super.setSelected(selected);
        this.selected = selected;
        spreadLabelLeft.setBackgroundColor(selected ? 0xFF4A90E2 : 0xFF494E55);
        spreadLabelRight.setBackgroundColor(selected ? 0xFF4A90E2 : 0xFF494E55);
        invalidate();
    }

    @Override
    public String toString() {
        // Before inflation the label is unbound, so a fixed name is returned.
        if (spreadLabelLeft == null) {
            return "Spread";
        } else {
            return "Spread " + spreadLabelLeft.getText();
        }
    }
}
