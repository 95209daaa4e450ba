/*
 * Binds one article search result to a list cell, showing the title, an optional publication date,
 * a loading overlay, HTML-cleaned excerpt and headline, a footer and an optional thumbnail. Every
 * view is set in both branches of its check because holders are recycled. The thumbnail loads in
 * two posted steps: loadThumbnail records the media in thumbnailMedia and posts updateThumbnail,
 * which builds a width-sized URL and posts applyThumbnail to start Glide. Both posted steps first
 * check that thumbnailMedia is still the same media, so a holder rebound in the meantime drops the
 * old load. hideThumbnail resets that state.
 */
package se.synenia.media.reader.screens.adapter.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import se.synenia.domain.model.IssueIdentifier;
import se.synenia.domain.model.Media;
import se.synenia.media.reader.R;
import se.synenia.media.reader.net.GlideUtils;
import se.synenia.media.reader.screens.adapter.items.SearchArticleItem;
import se.synenia.media.reader.screens.adapter.viewholder.listeners.ItemClickListener;
import se.synenia.media.reader.utils.DateUtils;
import se.synenia.media.reader.utils.HtmlKt;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.request.RequestOptions;

public class ArticleViewHolder extends RecyclerView.ViewHolder {

    private final TextView headlineText;

    private final TextView titleText;

    private final TextView excerptText;

    private final TextView footerText;

    private final TextView issueText;

    private final ImageView thumbnailView;

    private final View loadingView;

    private final View rootView;
    /**
     * URL string of the last thumbnail request started here, used to skip a second Glide load for
     * the same URL; null after hideThumbnail, so the next URL always loads.
     */
    private String currentlyLoadedThumbnailUrl = null;
    /**
     * Media of the item bound last, or null when it has none. A thumbnail posted for other media
     * is dropped.
     */
    private Media thumbnailMedia = null;

    /**
     * Looks up each child view once per holder; findViewById returns null for an id missing from
     * the inflated layout, and bind would then throw.
     */
    public ArticleViewHolder(View itemView) {
        super(itemView);
        rootView = itemView.findViewById(R.id.archive_article_cell_inner_holder);
        thumbnailView = itemView.findViewById(R.id.issue_item_image);
        titleText = itemView.findViewById(R.id.issue_item_title_text);
        excerptText = itemView.findViewById(R.id.issue_item_excerpt);
        headlineText = itemView.findViewById(R.id.issue_item_headline);
        footerText = itemView.findViewById(R.id.issue_item_page_footer);
        issueText = itemView.findViewById(R.id.issue_item_date);
        loadingView = itemView.findViewById(R.id.archive_cell_loading_holder);

    }

    /**
     * Each view is shown when its value is present and hidden (GONE) otherwise, so a cell recycled
     * from another item shows nothing left over from it.
     */
    public void bind(SearchArticleItem searchArticle, ItemClickListener<SearchArticleItem> itemClickListener) {
        titleText.setText(searchArticle.getTitleName());

        if (searchArticle.getIssuePublicationDate() != null) {
            issueText.setText(DateUtils.toMediumDateStamp(searchArticle.getIssuePublicationDate()));
            issueText.setVisibility(View.VISIBLE);
        } else {
            issueText.setVisibility(View.GONE);
        }

        if (searchArticle.isLoading()) loadingView.setVisibility(View.VISIBLE);
        else loadingView.setVisibility(View.GONE);

        // Null or empty hides the excerpt; otherwise the text goes through cleanHtml before
        // fromHtml, so markup is rendered rather than shown raw.
        String excerpt = searchArticle.getExcerpt();
        if (excerpt != null && !excerpt.isEmpty()) {
            excerptText.setVisibility(View.VISIBLE);
            excerpt = HtmlKt.cleanHtml(excerpt);
            excerptText.setText(HtmlKt.fromHtml(excerpt));
        } else {
            excerptText.setVisibility(View.GONE);
        }

        String headline = searchArticle.getHeadline();
        if (headline == null || headline.isEmpty()) {
            headlineText.setVisibility(View.GONE);
        } else {
            headlineText.setVisibility(View.VISIBLE);
            headline = HtmlKt.cleanHtml(headline);
            headlineText.setText(HtmlKt.fromHtml(headline));
        }

        // Unlike excerpt and headline, the footer is set as plain text with no HTML handling.
        String footer = searchArticle.getFooter();
        if (footer == null || footer.isEmpty()) {
            footerText.setVisibility(View.GONE);
        } else {
            footerText.setVisibility(View.VISIBLE);
            footerText.setText(footer);
        }

        if (searchArticle.hasMedia()) {
            loadThumbnail(searchArticle.getIssueIdentifier(), searchArticle.getMedia());
        } else {
            hideThumbnail();
        }

        // The listener is set again on every bind so that a click on a recycled cell reports the
        // item bound last.
        rootView.setOnClickListener(view -> onArticleClick(itemClickListener, searchArticle, view));
    }

    private static void onArticleClick(
            ItemClickListener<SearchArticleItem> itemClickListener, SearchArticleItem searchArticle, View view) {
        itemClickListener.onClick(searchArticle);
    }

    /**
     * Recording the media before posting makes any update still queued for earlier media return
     * early.
     */
    private void loadThumbnail(IssueIdentifier issueIdentifier, Media media) {
        thumbnailMedia = media;
        // Defers the URL build to a later message on the UI thread, where itemView.getWidth() is
        // read to size the thumbnail.
        itemView.post(() -> updateThumbnail(this, issueIdentifier, media));
    }

    /**
     * Media is compared by reference, so an equal but distinct Media object counts as a change.
     * Example: bind with A, then rebind with B before this runs; thumbnailMedia is B, and the
     * update queued for A returns at once.
     */
    private static void updateThumbnail(ArticleViewHolder holder, IssueIdentifier issueIdentifier, Media media) {
        if (holder.thumbnailMedia != media) return;
        GlideUrl thumbnailUrl = GlideUtils.getMediaThumbnailGlideUrl(issueIdentifier.getTitleId(), media, holder.itemView.getWidth());

        // A null URL starts no request, and a URL equal to currentlyLoadedThumbnailUrl is not
        // loaded again; the view is still made visible below in both cases.
        if (thumbnailUrl != null && !thumbnailUrl.toStringUrl()
                .equals(holder.currentlyLoadedThumbnailUrl)) {
            // The check is repeated because another bind can happen between this post and its run.
            holder.thumbnailView.post(() -> {
                if (holder.thumbnailMedia == media) applyThumbnail(holder, thumbnailUrl);
            });
        }

        holder.thumbnailView.setVisibility(View.VISIBLE);
    }

    /**
     * The URL is stored before the request starts, so a later update with the same URL is skipped;
     * the placeholder shows while loading and again on error.
     */
    private static void applyThumbnail(ArticleViewHolder holder, GlideUrl thumbnailUrl) {
        holder.currentlyLoadedThumbnailUrl = thumbnailUrl.toStringUrl();
        Glide.with(holder.thumbnailView)
                .load(thumbnailUrl)
                .apply(new RequestOptions().placeholder(R.drawable.placeholder_article)
                        .error(R.drawable.placeholder_article))
                .into(holder.thumbnailView);
    }

    /**
     * Clearing thumbnailMedia makes pending posted steps do nothing; loading the placeholder
     * through Glide replaces any earlier request on this view before it is hidden.
     */
    private void hideThumbnail() {
        currentlyLoadedThumbnailUrl = null;
        thumbnailMedia = null;
        Glide.with(thumbnailView)
                .load(R.drawable.placeholder_article)
                .into(thumbnailView);
        thumbnailView.setVisibility(View.GONE);
    }
}
