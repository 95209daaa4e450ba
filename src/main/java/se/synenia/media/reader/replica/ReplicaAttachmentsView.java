/*
 * Shows up to four insert-issue thumbnails for a replica issue in fixed image slots, and lets the
 * reader jump to any insert other than the one being read. init copies the list and gives each
 * slot a shadowed background whose selection outline is on only for the insert matching the
 * current issue. It then posts one AttachmentJob per insert to the hosting ReplicaActivity. Each
 * job fetches its thumbnail and, on the main thread, fills and shows the slot and asks the parent
 * fragment for a full layout. destroy removes queued jobs whose insert belongs to this view, so it
 * only has something to match after init has filled the list.
 */
package se.synenia.media.reader.replica;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import se.synenia.domain.model.InsertIssue;
import se.synenia.domain.model.IssueIdentifier;
import se.synenia.media.reader.R;
import se.synenia.media.reader.activity.BaseFragmentActivity;
import se.synenia.media.reader.activity.StartPageActivity;
import se.synenia.media.reader.drawable.BoxShadowDrawable;
import se.synenia.media.reader.job.FetchThumbnailJob;
import se.synenia.media.reader.service.issuedownloadservice.IssueDownloadService;
import se.synenia.media.reader.thread.Dispatch;
import se.synenia.media.reader.utils.ViewUtils;

public class ReplicaAttachmentsView extends LinearLayout {

    /**
     * Copy of the inserts from the last init; hasAttachmentJob matches queued jobs against this
     * list.
     */
    private final List<InsertIssue> attachments = new ArrayList<>();

    /**
     * Set by init before any job is posted; each job's result callback reads it to request a
     * layout.
     */
    private ReplicaAttachmentsFragment parentFragment = null;

    public ReplicaAttachmentsView(final Context context) {
        super(context, null);
    }

    public ReplicaAttachmentsView(final Context context, final AttributeSet attrs) {
        super(context, attrs, 0);
    }

    public ReplicaAttachmentsView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void destroy() {
        // The context is taken to be a ReplicaActivity, as init also does.
        BaseFragmentActivity activity = (ReplicaActivity) getContext();
        if (activity != null) {
            // Removes queued thumbnail jobs that belong to this view's attachments
            activity.removeFromActivityThread(this::hasAttachmentJob, ReplicaAttachmentsView::ignoreRunnable);
        }
    }

    public void init(final IssueIdentifier issueIdentifier, final List<InsertIssue> insertIssues, ReplicaAttachmentsFragment fragment) {
        this.parentFragment = fragment;
        // Clearing first means a second init replaces the earlier inserts instead of adding to
        // them; a null list is treated as empty.
        attachments.clear();
        if (insertIssues != null) {
            attachments.addAll(insertIssues);
        }
        // Attachments fill these slots in list order, starting at slot1.
        ImageView[] slots = new ImageView[]{
                findViewById(R.id.slot1),
                findViewById(R.id.slot2),
                findViewById(R.id.slot3),
                findViewById(R.id.slot4)
        };
        // With no inserts the whole strip is hidden and no jobs are posted.
        if (attachments.isEmpty()) {
            setVisibility(View.GONE);
        } else {
            final ReplicaActivity activity = (ReplicaActivity) getContext();
            int i = 0;
            for (final InsertIssue attachment : attachments) {
                ImageView slot = slots[i++];

                slot.setBackground(new BoxShadowDrawable(
                        0xFFF7F7F8, 0x40000000, 0xFF4A90E2,
                        new BoxShadowDrawable.StandardAdapter(0, ViewUtils.dpToPx(4), ViewUtils.dpToPx(4)) {
                            @Override
                            public boolean[] queryEnabledSelectionEdges() {
                                // Evaluated on each query against the captured issueIdentifier:
                                // for the insert that is the issue being read all four entries
                                // become true, for any other insert all four are false.
                                boolean selected = issueIdentifier.equals(attachment.getIssueIdentifier());
                                selectionEdges[0] = selected;
                                selectionEdges[1] = selected;
                                selectionEdges[2] = selected;
                                selectionEdges[3] = selected;
                                return selectionEdges;
                            }

                            @Override
                            public boolean[] queryEnabledShadowEdges() {
                                // Shadows are on for all four edges whether or not the insert is
                                // selected.
                                shadowEdges[0] = true;
                                shadowEdges[1] = true;
                                shadowEdges[2] = true;
                                shadowEdges[3] = true;
                                return shadowEdges;
                            }
                        }
                ));

                // The job keeps this view as owner so its callback can reach parentFragment once
                // the thumbnail arrives.
                AttachmentJob job = new AttachmentJob(this, attachment, slot);
                activity.postAttachmentJob(job);
                // Only inserts other than the current issue get a click listener, so tapping the
                // current one does nothing.
                if (!issueIdentifier.equals(attachment.getIssueIdentifier())) {
                    slot.setOnClickListener(v -> {
                        // Opening is deferred until StartPageActivity is resumed and this activity
                        // finishes right after, so the insert opens from the start page with the
                        // current context issue.
                        StartPageActivity.runWhenResumed(() -> IssueDownloadService.forIssue(
                                activity.getContextIssueIdentifier(), attachment.getIssueIdentifier()).open());
                        activity.finish();
                    });
                }
            }
            // i now equals the number of inserts placed; with two inserts, for example, slot3 and
            // slot4 are hidden.
            for (; i < 4; ++i) {
                slots[i].setVisibility(View.GONE);
            }
        }
    }

    /**
     * No-op passed as the second callback to removeFromActivityThread.
     */
    private static void ignoreRunnable(final Runnable runnable) {}

    /**
     * True for any AttachmentJob whose insert identifier equals one in attachments, so jobs are
     * matched by identifier, not by which view posted them.
     */
    private boolean hasAttachmentJob(final Runnable what) {
        if (!(what instanceof AttachmentJob)) {
            return false;
        }
        IssueIdentifier identifier =
                ((AttachmentJob) what).insertIssue.getIssueIdentifier();
        for (InsertIssue attachmentIssue : attachments) {
            if (attachmentIssue.getIssueIdentifier().equals(identifier)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Thumbnail fetch for one insert, requested at 500 by 700 dp and tied to the slot that will
     * display it.
     */
    public static class AttachmentJob extends FetchThumbnailJob {

        public final InsertIssue insertIssue;
        public ImageView target;

        public AttachmentJob(final ReplicaAttachmentsView owner, final InsertIssue insertIssue, final ImageView target) {
            super(insertIssue.getIssueIdentifier(), ViewUtils.dpToPx(500), ViewUtils.dpToPx(700),
                    (id, bitmap) -> Dispatch.async.main(() -> {
                        target.setImageBitmap(bitmap);
                        target.setVisibility(View.VISIBLE);
                        owner.parentFragment.requestFullLayout();
                    }), insertIssue.getThumbnail());
            this.target = target;
            this.insertIssue = insertIssue;
        }

        /**
         * On failure nothing happens, so the slot keeps its shadow background and gets no bitmap.
         */
        @Override
        public void onFailed() {}
    }

}
