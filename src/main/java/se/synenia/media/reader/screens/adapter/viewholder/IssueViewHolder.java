/*
 * Binds one issue archive item to a list cell: title, issue name, a loading overlay, a thumbnail
 * and a download control that follows the item's download status. A click on the cell or the
 * control calls a listener with a new PublicationPreviewBrowsableItem or RemovableItem built from
 * the issue. Which listener the control calls depends on the status at bind time. The thumbnail
 * loads in two posted steps, loadThumbnail to updateThumbnail to applyThumbnail. Each posted step
 * checks that thumbnailMedia still holds the same media, so a holder rebound in the meantime drops
 * the stale load; currentlyLoadedThumbnailUrl skips a repeated request for the same URL.
 */
package se.synenia.media.reader.screens.adapter.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import se.synenia.domain.model.IssueIdentifier;
import se.synenia.domain.model.Media;
import se.synenia.media.reader.R;
import se.synenia.media.reader.issuemanager.IssueManager;
import se.synenia.media.reader.net.GlideUtils;
import se.synenia.media.reader.screens.adapter.items.IssueArchiveItem;
import se.synenia.media.reader.screens.adapter.items.PublicationPreviewBrowsableItem;
import se.synenia.media.reader.screens.adapter.items.RemovableItem;
import se.synenia.media.reader.screens.adapter.viewholder.listeners.ItemClickListener;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.request.RequestOptions;

public class IssueViewHolder extends RecyclerView.ViewHolder {

    private final TextView titleText;

    private final TextView issueText;

    private final ImageView thumbnailView;

    private final ImageView downloadButton;

    private final View rootView;

    private final View loadingView;

    private final ProgressBar progressBar;

    private final ProgressBar downloadSpinner;
    /**
     * URL string of the last thumbnail request, used to skip reloading it; null after
     * hideThumbnail.
     */
    private String currentlyLoadedThumbnailUrl = null;
    /**
     * Media of the item bound last, or null when it has none. A thumbnail posted for other media
     * is dropped.
     */
    private Media thumbnailMedia = null;

    public IssueViewHolder(View itemView) {
        super(itemView);
        rootView = itemView.findViewById(R.id.archive_issue_cell_inner_holder);
        thumbnailView = itemView.findViewById(R.id.issue_item_image);
        titleText = itemView.findViewById(R.id.issue_item_title_text);
        issueText = itemView.findViewById(R.id.issue_name);
        loadingView = itemView.findViewById(R.id.archive_cell_loading_holder);
        progressBar = itemView.findViewById(R.id.download_progress_bar);
        downloadSpinner = itemView.findViewById(R.id.download_spinner);
        downloadButton = itemView.findViewById(R.id.download_button);
    }

    /**
     * The three listeners serve a cell click (open), the download button when not downloaded, and
     * the same button when downloaded (remove).
     */
    public void bind(
            IssueArchiveItem issueItem,
            ItemClickListener<PublicationPreviewBrowsableItem> issueItemClickListener,
            ItemClickListener<PublicationPreviewBrowsableItem> downloadItemClickListener,
            ItemClickListener<RemovableItem> removeItemClickListener) {

        titleText.setText(issueItem.getTitleName());
        issueText.setText(issueItem.getIssueName());
        // Visibility is written only when it differs from the current state.
        if (issueText.getVisibility() != View.VISIBLE) issueText.setVisibility(View.VISIBLE);

        if (issueItem.isLoading()) {
            if (loadingView.getVisibility() != View.VISIBLE) loadingView.setVisibility(View.VISIBLE);
        } else if (loadingView.getVisibility() != View.GONE) loadingView.setVisibility(View.GONE);

        // Built from the item's title and issue ids for the thumbnail URL; the click handlers use
        // getIssueIdentifier() instead.
        IssueIdentifier identifier = new IssueIdentifier(issueItem.getTitleId(), issueItem.getIssueId());

        if (issueItem.hasMedia()) {
            loadThumbnail(identifier, issueItem.getThumbnailMedia());
        } else {
            hideThumbnail();
        }

        // A missing download progress counts as NOT_DOWNLOADED, so the download button is shown.
        IssueManager.DownloadStatus state = issueItem.getDownloadProgress() != null
                ? issueItem.getDownloadProgress().downloadStatus
                : IssueManager.DownloadStatus.NOT_DOWNLOADED;
        switch (state) {
            case NOT_DOWNLOADED:
                // The content description is formatted from download_x with the item's content
                // description name. The progress views become INVISIBLE rather than GONE, so they
                // keep their space in the layout.
                downloadButton.setImageResource(R.drawable.ic_issue_download);
                downloadButton.setContentDescription(downloadButton.getContext().getString(
                        se.synenia.media.reader.base.R.string.download_x,
                        issueItem.getContentDescriptionName()
                ));
                downloadButton.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.INVISIBLE);
                downloadSpinner.setVisibility(View.INVISIBLE);
                downloadButton.setOnClickListener(view -> onDownloadClick(downloadItemClickListener, issueItem, view));
                break;
            // The button is hidden. A progress above 0 shows the determinate bar at that value,
            // and 0 or less shows the indeterminate spinner instead. Example: progress 35 sets the
            // bar to 35; progress 0 shows the spinner.
            case DOWNLOAD_IN_PROGRESS:
                downloadButton.setVisibility(View.INVISIBLE);
                int progress = issueItem.getDownloadProgress().progress;
                if (progress > 0) {
                    progressBar.setVisibility(View.VISIBLE);
                    downloadSpinner.setVisibility(View.INVISIBLE);
                    progressBar.setProgress(progress);
                } else {
                    progressBar.setVisibility(View.INVISIBLE);
                    downloadSpinner.setVisibility(View.VISIBLE);
                }
                break;
            case DOWNLOADED:
                // Same button, now with the remove icon and the delete_x description; its click
                // goes to the remove listener in place of the download one.
                downloadButton.setImageResource(R.drawable.ic_issue_remove_download);
                downloadButton.setContentDescription(downloadButton.getContext().getString(
                        se.synenia.media.reader.base.R.string.delete_x,
                        issueItem.getContentDescriptionName()
                ));
                downloadButton.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.INVISIBLE);
                downloadSpinner.setVisibility(View.INVISIBLE);
                downloadButton.setOnClickListener(view -> onRemoveClick(removeItemClickListener, issueItem, view));
                break;
        }

        // Reassigned on each bind so a recycled cell opens the item bound last.
        rootView.setOnClickListener(view -> onTitleClick(issueItemClickListener, issueItem, view));
    }

    /**
     * Passes the title name as the third argument, whereas onDownloadClick passes the issue name.
     */
    private static void onTitleClick(
            ItemClickListener<PublicationPreviewBrowsableItem> titleItemClickListener,
            IssueArchiveItem issueItem,
            View view) {
        titleItemClickListener.onClick(new PublicationPreviewBrowsableItem(
                issueItem.getIssueIdentifier(),
                issueItem.getThumbnailMedia(),
                issueItem.getTitleName()
        ));
    }

    private static void onDownloadClick(
            ItemClickListener<PublicationPreviewBrowsableItem> downloadItemClickListener,
            IssueArchiveItem issueItem,
            View view) {
        downloadItemClickListener.onClick(new PublicationPreviewBrowsableItem(
                issueItem.getIssueIdentifier(),
                issueItem.getThumbnailMedia(),
                issueItem.getIssueName()
        ));
    }

    /**
     * Only the issue identifier is passed to the remove listener.
     */
    private static void onRemoveClick(ItemClickListener<RemovableItem> removeClickListener, IssueArchiveItem issueItem, View view) {
        removeClickListener.onClick(new RemovableItem(issueItem.getIssueIdentifier()));
    }

    /**
     * Storing the media before posting makes updates queued for earlier media return early.
     */
    private void loadThumbnail(IssueIdentifier issueIdentifier, Media media) {
        thumbnailMedia = media;
        itemView.post(() -> updateThumbnail(this, issueIdentifier, media));
    }

    /**
     * Runs on the UI thread after bind; media is compared by reference, and the current itemView
     * width sizes the URL.
     */
    private static void updateThumbnail(IssueViewHolder holder, IssueIdentifier issueIdentifier, Media media) {
        if (holder.thumbnailMedia != media) return;
        GlideUrl thumbnailUrl = GlideUtils.getMediaThumbnailGlideUrl(issueIdentifier.getTitleId(), media, holder.itemView.getWidth());

        // A null URL or one equal to the last requested URL starts no new request, but the view is
        // still made visible.
        if (thumbnailUrl != null && !thumbnailUrl.toStringUrl()
                .equals(holder.currentlyLoadedThumbnailUrl)) {
            // Checked again because the holder may be rebound before this post runs.
            holder.thumbnailView.post(() -> {
                if (holder.thumbnailMedia == media) applyThumbnail(holder, thumbnailUrl);
            });
        }

        if (holder.thumbnailView.getVisibility() != View.VISIBLE)
            holder.thumbnailView.setVisibility(View.VISIBLE);
    }

    /**
     * Records the URL before loading, so a later update with the same URL skips it;
     * placeholder_issue shows while loading and on error.
     */
    private static void applyThumbnail(IssueViewHolder holder, GlideUrl thumbnailUrl) {
        holder.currentlyLoadedThumbnailUrl = thumbnailUrl.toStringUrl();
        Glide.with(holder.thumbnailView)
                .load(thumbnailUrl)
                .apply(new RequestOptions().placeholder(R.drawable.placeholder_issue)
                        .error(R.drawable.placeholder_issue))
                .into(holder.thumbnailView);
    }

    /**
     * Clears both fields so pending posts do nothing, and puts the placeholder through Glide to
     * replace the previous image; the view's visibility is left as it is.
     */
    private void hideThumbnail() {
        currentlyLoadedThumbnailUrl = null;
        thumbnailMedia = null;
        Glide.with(thumbnailView)
                .load(R.drawable.placeholder_issue)
                .into(thumbnailView);
    }
}
