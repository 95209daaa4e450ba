/*
 * A carousel item holding one issue's cover, name and optional label. bind swaps in the new data
 * and reloads the cover only when the issue changes, clearing the old image first. loadThumbnail
 * stops any previous FetchThumbnailJob and runs a new one in the background. The bitmap is set on
 * the main thread only if the holder still shows that issue. The click listeners read the current
 * data, so they follow rebinding without being set again.
 */
package se.synenia.media.reader.widget.startpage;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import se.synenia.domain.model.IssueInfo;
import se.synenia.domain.model.Media;
import se.synenia.media.reader.R;
import se.synenia.media.reader.event.StartPageAskRemoveIssueEvent;
import se.synenia.media.reader.job.FetchThumbnailJob;
import se.synenia.media.reader.service.issuedownloadservice.IssueDownloadService;
import se.synenia.media.reader.thread.Dispatch;
import se.synenia.media.reader.thread.EventBus;

/**
 * An issue's cover with its name (and label). A tap opens the issue; a long tap on a downloaded
 * one asks to remove the download.
 */
public class IssueViewHolder extends RecyclerView.ViewHolder {
    private final ImageView coverView;
    private final TextView nameView;
    private final TextView labelView;
    private IssueViewData data;
    /**
     * The last job started here; loadThumbnail stops it before starting the next, so a holder has
     * at most one fetch of its own running.
     */
    private FetchThumbnailJob thumbnailJob;

    public IssueViewHolder(View itemView) {
        super(itemView);
        coverView = itemView.findViewById(R.id.cover_image);
        nameView = itemView.findViewById(R.id.issue_name);
        labelView = itemView.findViewById(R.id.issue_label);
        itemView.setOnClickListener(v -> {
            if (data != null) IssueDownloadService.forIssue(data.issueInfo.getIdentifier()).open();
        });
        itemView.setOnLongClickListener(v -> {
            // Returning false when there is no data or the issue is not offline leaves the long
            // tap unhandled.
            if (data == null || !data.issueInfo.isAvailableOffline()) return false;
            EventBus.getDefault().post(new StartPageAskRemoveIssueEvent(data.issueInfo));
            return true;
        });
    }

    public void bind(IssueViewData data) {
        // A matching issue id means a rebind of the same cover, for example with a changed label,
        // so the current image stays and no fetch starts.
        boolean sameIssue = this.data != null && this.data.getIssueId().equals(data.getIssueId());
        this.data = data;
        nameView.setText(data.issueInfo.getName());
        labelView.setText(data.label);
        labelView.setVisibility(data.label == null ? View.GONE : View.VISIBLE);
        if (!sameIssue) {
            // Clears the old cover so the new issue never shows it, and so reloadThumbnailIfEmpty
            // sees the slot as empty if no image arrives.
            coverView.setImageDrawable(null);
            loadThumbnail();
        }
    }

    public void reloadThumbnailIfEmpty() {
        // An empty drawable means no image has arrived yet for this issue, so the fetch is
        // retried; loadThumbnail returns early when the issue has no thumbnail.
        if (data != null && coverView.getDrawable() == null) {
            loadThumbnail();
        }
    }

    private void loadThumbnail() {
        IssueInfo issueInfo = data.issueInfo;
        Media thumbnail = issueInfo.getThumbnail();
        if (thumbnailJob != null) thumbnailJob.stop();
        // The old job is stopped before this check, so an issue without a thumbnail still cancels
        // the previous fetch and leaves the cover empty.
        if (thumbnail == null) return;
        ViewGroup.LayoutParams size = coverView.getLayoutParams();
        // The cover's layout size is the size asked of the fetch.
        thumbnailJob = new FetchThumbnailJob(issueInfo.getIdentifier(), size.width, size.height,
                (id, bitmap) -> Dispatch.async.main(() -> {
                    // Compares against the holder's data at delivery time, not the captured issue,
                    // so a bitmap for an issue the holder no longer shows is dropped.
                    if (data.issueInfo.getIdentifier().equals(issueInfo.getIdentifier())) coverView.setImageBitmap(bitmap);
                }), thumbnail) {
            @Override
            public void onFailed() {
            }
        };
        Dispatch.async.bg(thumbnailJob);
    }
}
