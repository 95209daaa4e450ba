/*
 * Binds one page-replica search hit to a list cell: title, optional date, loading overlay,
 * HTML-cleaned body as the excerpt, page number footer, and a page thumbnail with the search hit
 * boxes drawn on it. The thumbnail loads in the same two posted steps as the other holders,
 * loadThumbnail to updateThumbnail to applyThumbnail, and the hit box list is carried through.
 * Each step checks that thumbnailMedia still matches, and currentlyLoadedThumbnailUrl skips a
 * repeated URL. The final Glide load goes into the inner target, which stacks a box layer sized to
 * the loaded bitmap over the page.
 */
package se.synenia.media.reader.screens.adapter.viewholder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.List;

import se.synenia.domain.model.IssueIdentifier;
import se.synenia.domain.model.Media;
import se.synenia.domain.model.archive.ReplicaPageBox;
import se.synenia.media.reader.R;
import se.synenia.media.reader.net.GlideUtils;
import se.synenia.media.reader.screens.adapter.items.SearchReplicaItem;
import se.synenia.media.reader.screens.adapter.viewholder.listeners.ItemClickListener;
import se.synenia.media.reader.utils.DateUtils;
import se.synenia.media.reader.utils.HtmlKt;
import se.synenia.media.reader.utils.ReplicaBoxUtilsKt;

import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.request.RequestOptions;

public class ReplicaViewHolder extends RecyclerView.ViewHolder {

    private final TextView titleText;

    private final TextView issueText;

    private final TextView excerptText;

    private final TextView footerText;

    private final ImageView thumbnailView;

    private final View loadingView;

    private final View rootView;
    /**
     * URL string of the last thumbnail request; used to skip a reload and reset by hideThumbnail.
     */
    private String currentlyLoadedThumbnailUrl = null;
    /**
     * Media of the item bound last, or null when it has none. A thumbnail posted for other media
     * is dropped.
     */
    private Media thumbnailMedia = null;

    public ReplicaViewHolder(View itemView) {
        super(itemView);
        rootView = itemView.findViewById(R.id.archive_item_replica_cell_inner_holder);
        thumbnailView = itemView.findViewById(R.id.issue_item_image);
        titleText = itemView.findViewById(R.id.issue_item_title_text);
        excerptText = itemView.findViewById(R.id.issue_item_excerpt);
        footerText = itemView.findViewById(R.id.issue_item_page_footer);
        issueText = itemView.findViewById(R.id.issue_item_date);
        loadingView = itemView.findViewById(R.id.archive_cell_loading_holder);
    }

    /**
     * Views are shown or hidden in both branches, so a recycled cell does not keep values from its
     * previous item.
     */
    public void bind(SearchReplicaItem replicaItem, ItemClickListener<SearchReplicaItem> itemClickListener) {
        Context context = rootView.getContext();

        titleText.setText(replicaItem.getTitleName());
        if (replicaItem.getIssuePublicationDate() != null) {
            issueText.setText(DateUtils.toMediumDateStamp(replicaItem.getIssuePublicationDate()));
            issueText.setVisibility(View.VISIBLE);
        } else {
            issueText.setVisibility(View.GONE);
        }

        if (replicaItem.isLoading()) loadingView.setVisibility(View.VISIBLE);
        else loadingView.setVisibility(View.GONE);

        // The replica's body fills the excerpt view; null or empty hides it, otherwise the text
        // goes through cleanHtml and then fromHtml.
        String excerpt = replicaItem.getBody();
        if (excerpt != null && !excerpt.isEmpty()) {
            excerptText.setVisibility(View.VISIBLE);
            excerpt = HtmlKt.cleanHtml(excerpt);
            excerptText.setText(HtmlKt.fromHtml(excerpt));
        } else {
            excerptText.setVisibility(View.GONE);
        }

        // The footer is always shown: the page number is turned into a string and passed into the
        // pagenum_format resource. Example: page 12 becomes "12" inside that format.
        String footer = String.valueOf(replicaItem.getPageNo());
        footerText.setText(context.getString(se.synenia.media.reader.base.R.string.pagenum_format, footer));

        if (replicaItem.hasMedia()) {
            loadThumbnail(replicaItem.getIssueIdentifier(), replicaItem.getMedia(), replicaItem.getHitBoxes());
        } else {
            hideThumbnail();
        }

        rootView.setOnClickListener(view -> onReplicaClick(itemClickListener, replicaItem, view));
    }

    private static void onReplicaClick(
            ItemClickListener<SearchReplicaItem> itemClickListener, SearchReplicaItem replicaItem, View view) {
        itemClickListener.onClick(replicaItem);
    }

    /**
     * The hit boxes travel with the media through both posted steps so they reach the final
     * target.
     */
    private void loadThumbnail(IssueIdentifier issueIdentifier, Media media, List<ReplicaPageBox> hitBoxes) {
        thumbnailMedia = media;
        itemView.post(() -> updateThumbnail(this, issueIdentifier, media, hitBoxes));
    }

    private static void updateThumbnail(
            ReplicaViewHolder holder,
            IssueIdentifier issueIdentifier,
            Media media,
            List<ReplicaPageBox> hitBoxes) {
        // Returns if the holder was rebound to other media (compared by reference) before this
        // ran; the itemView width read here sizes the thumbnail URL.
        if (holder.thumbnailMedia != media) return;
        GlideUrl thumbnailUrl = GlideUtils.getMediaThumbnailGlideUrl(issueIdentifier.getTitleId(), media, holder.itemView.getWidth());

        // No request starts when the URL is null or was already requested, though the view is
        // still made visible.
        if (thumbnailUrl != null && !thumbnailUrl.toStringUrl()
                .equals(holder.currentlyLoadedThumbnailUrl)) {
            holder.thumbnailView.post(() -> {
                // Checked again because another bind can occur before this post runs.
                if (holder.thumbnailMedia == media) applyThumbnail(holder, thumbnailUrl, hitBoxes);
            });
        }

        holder.thumbnailView.setVisibility(View.VISIBLE);
    }

    /**
     * Records the URL first, so a matching later update is skipped; the target is created with
     * holder.new because it is an inner class bound to this holder.
     */
    private static void applyThumbnail(
            ReplicaViewHolder holder,
            GlideUrl thumbnailUrl, List<ReplicaPageBox> hitBoxes) {
        holder.currentlyLoadedThumbnailUrl = thumbnailUrl.toStringUrl();
        Glide.with(holder.thumbnailView)
                .load(thumbnailUrl)
                .apply(new RequestOptions().placeholder(R.drawable.placeholder_issue)
                        .error(R.drawable.placeholder_issue))
                .into(holder.new DrawableImageViewWithHitBoxTarget(holder.thumbnailView, hitBoxes));
    }

    /**
     * Clearing thumbnailMedia makes pending posts do nothing; the placeholder load replaces the
     * old page image, and visibility is left as is.
     */
    private void hideThumbnail() {
        currentlyLoadedThumbnailUrl = null;
        thumbnailMedia = null;
        Glide.with(thumbnailView)
                .load(R.drawable.placeholder_issue)
                .into(thumbnailView);
    }

    // Draws the search hit boxes on top of the loaded page thumbnail.
    public class DrawableImageViewWithHitBoxTarget extends DrawableImageViewTarget {
        /**
         * Hit boxes for the page being loaded; they are drawn at the loaded bitmap's size.
         */
        private final List<ReplicaPageBox> hitBoxList;

        public DrawableImageViewWithHitBoxTarget(ImageView view, List<ReplicaPageBox> hitBoxList) {
            super(view);
            this.hitBoxList = hitBoxList;
        }

        /**
         * Only a BitmapDrawable gets boxes, because its pixel size scales the box layer. The box
         * layer comes second in the LayerDrawable, so it draws over the page. Any other resource,
         * including null, sets the image to null.
         */
        @Override
        public void setResource(Drawable resource) {
            if (resource instanceof BitmapDrawable) {
                Bitmap bitmap = ((BitmapDrawable) resource).getBitmap();
                LayerDrawable drawable = ReplicaBoxUtilsKt.searchBoxThumbnailDrawable(
                        thumbnailView.getContext(), hitBoxList, bitmap.getWidth(), bitmap.getHeight());
                Drawable thumbAndBoxes = new LayerDrawable(new Drawable[]{resource, drawable});
                super.setResource(thumbAndBoxes);
            } else {
                super.setResource(null);
            }
        }
    }
}
