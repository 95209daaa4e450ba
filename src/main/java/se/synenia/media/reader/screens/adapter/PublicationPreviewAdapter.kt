/*
 * Shows a list of ArchiveAdapterItem rows. Each row is mapped to a numeric view type in
 * getItemViewType, gets a holder in onCreateViewHolder and is bound in onBindViewHolder. Holders
 * never reach the screen directly: each tap becomes a PublicationPreviewActions value pushed into
 * one PublishSubject. Screens subscribe to actionStream or to the filtered retry and my-content
 * streams. Replacing items rebinds every row.
 */
package se.synenia.media.reader.screens.adapter

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.PublishSubject
import se.synenia.domain.model.IssueIdentifier
import se.synenia.media.reader.R
import se.synenia.media.reader.databinding.ItemArchiveRetryBinding
import se.synenia.media.reader.databinding.ItemCollapsibleTextBinding
import se.synenia.media.reader.databinding.ItemTitlesPreviewBinding
import se.synenia.media.reader.replica.ReplicaSearchBoxes
import se.synenia.media.reader.screens.adapter.items.ArchiveAdapterItem
import se.synenia.media.reader.screens.adapter.items.BigTitleItem
import se.synenia.media.reader.screens.adapter.items.CollapsibleTextItem
import se.synenia.media.reader.screens.adapter.items.HeaderArchiveItem
import se.synenia.media.reader.screens.adapter.items.IssueArchiveItem
import se.synenia.media.reader.screens.adapter.items.LoadingArchiveItem
import se.synenia.media.reader.screens.adapter.items.PublicationPreviewBrowsableItem
import se.synenia.media.reader.screens.adapter.items.RemovableItem
import se.synenia.media.reader.screens.adapter.items.RetryArchiveItem
import se.synenia.media.reader.screens.adapter.items.SearchArticleItem
import se.synenia.media.reader.screens.adapter.items.SearchReplicaItem
import se.synenia.media.reader.screens.adapter.items.TitleOverviewItem
import se.synenia.media.reader.screens.adapter.viewholder.ArticleViewHolder
import se.synenia.media.reader.screens.adapter.viewholder.BigTitleViewHolder
import se.synenia.media.reader.screens.adapter.viewholder.HeaderViewHolder
import se.synenia.media.reader.screens.adapter.viewholder.IssueViewHolder
import se.synenia.media.reader.screens.adapter.viewholder.LoadingViewHolder
import se.synenia.media.reader.screens.adapter.viewholder.ReplicaViewHolder
import se.synenia.media.reader.screens.adapter.viewholder.RetryViewHolder
import se.synenia.media.reader.screens.archive.adapter.viewholder.CollapsibleTextViewHolder
import se.synenia.media.reader.screens.titlesoverview.TitlesOverviewItemViewHolder

/**
 * The rows of the archive, the title page, the titles overview and the favourites: issue cards,
 * search hits, titles, headers, loading and retry rows. Taps come out as actions. View types 4, 5,
 * 6, 8 and 9 (header, loading, retry, big title, text) take a whole row.
 */
class PublicationPreviewAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Each value describes one tap. Data classes carry what the screen needs to act on it; the
     * objects carry nothing.
     */
    sealed class PublicationPreviewActions {
        data class OpenIssue(val item: PublicationPreviewBrowsableItem) : PublicationPreviewActions()
        /**
         * Carries the page, the spread and the hit boxes of a SearchReplicaItem, so the replica
         * can open at the hit.
         */
        data class OpenReplicaSpreadAction(
            val issueIdentifier: IssueIdentifier,
            val pageNo: Int,
            val spreadId: Int,
            val searchBoxes: ReplicaSearchBoxes,
        ) : PublicationPreviewActions()
        data class OpenArticle(val issueIdentifier: IssueIdentifier, val articleId: Int) : PublicationPreviewActions()
        data class DownloadClickAction(val item: PublicationPreviewBrowsableItem) : PublicationPreviewActions()
        data class DeleteClickAction(val item: RemovableItem) : PublicationPreviewActions()
        object RetryClickAction : PublicationPreviewActions()
        data class CollapseTextClickAction(val item: CollapsibleTextItem, val collapse: Boolean) : PublicationPreviewActions()
        /**
         * itemId is the row's id, and token is the token of the icon data that was tapped.
         */
        data class IconClickedAction(val itemId: Long, val token: Any) : PublicationPreviewActions()
        object OpenMyContentClickAction : PublicationPreviewActions()
        data class TitleOverviewClickedAction(val titleId: Int) : PublicationPreviewActions()
    }

    /**
     * A PublishSubject only delivers actions emitted after a subscription, so a tap made before
     * any screen subscribes is dropped.
     */
    private val actions = PublishSubject.create<PublicationPreviewActions>()
    /**
     * hide() keeps callers from casting the stream back to the subject and emitting into it.
     */
    val actionStream: Observable<PublicationPreviewActions> = actions.hide()

    /**
     * JvmField exposes this as a plain field to Java callers. ofType passes only the retry taps
     * through.
     */
    @JvmField
    val retryClickStream: Observable<PublicationPreviewActions.RetryClickAction> =
        actionStream.ofType(PublicationPreviewActions.RetryClickAction::class.java)

    @JvmField
    val myContentStream: Observable<PublicationPreviewActions.OpenMyContentClickAction> =
        actionStream.ofType(PublicationPreviewActions.OpenMyContentClickAction::class.java)

    /** The header's dataId that accessibility focus last went to. */
    private var focusedDataId: Long? = null

    /**
     * Renaming the setter to replaceItems keeps it from clashing on the JVM with the explicit
     * setItems(List) function below.
     */
    var items: List<ArchiveAdapterItem<*>> = emptyList()
        @SuppressLint("NotifyDataSetChanged")
        @JvmName("replaceItems")
        set(value) {
            field = value
            // Every row rebinds with no diffing, so changing one row's state costs a full rebind.
            notifyDataSetChanged()
        }

    fun setItems(items: List<ArchiveAdapterItem<*>>) {
        this.items = items
    }

    override fun getItemCount() = items.size

    /**
     * The stable id comes from the item. For example, an issue card uses the hash of its
     * identifier.
     */
    override fun getItemId(position: Int) = items[position].id

    /**
     * These numbers must match the branches of onCreateViewHolder and FULL_ROW_TYPES. An item of
     * any other class throws here while the list lays out.
     */
    override fun getItemViewType(position: Int) = when (items[position]) {
        is IssueArchiveItem -> 1
        is SearchArticleItem -> 2
        is SearchReplicaItem -> 3
        is HeaderArchiveItem -> 4
        is LoadingArchiveItem -> 5
        is RetryArchiveItem -> 6
        is TitleOverviewItem -> 7
        is BigTitleItem -> 8
        is CollapsibleTextItem -> 9
        else -> throw IllegalArgumentException("No row for ${items[position]}")
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        fun inflate(layout: Int) = inflater.inflate(layout, parent, false)
        // 9, like any other number, falls to the else branch. getItemViewType only returns 1 to 9.
        val holder = when (viewType) {
            1 -> IssueViewHolder(inflate(R.layout.item_archive_issue))
            2 -> ArticleViewHolder(inflate(R.layout.item_archive_article))
            3 -> ReplicaViewHolder(inflate(R.layout.item_archive_replica))
            4 -> HeaderViewHolder(inflate(R.layout.item_archive_header))
            5 -> LoadingViewHolder(inflate(R.layout.item_archive_loading))
            6 -> RetryViewHolder(ItemArchiveRetryBinding.inflate(inflater, parent, false))
            7 -> TitlesOverviewItemViewHolder(ItemTitlesPreviewBinding.inflate(inflater, parent, false))
            8 -> BigTitleViewHolder(inflate(R.layout.item_big_title))
            else -> CollapsibleTextViewHolder(ItemCollapsibleTextBinding.inflate(inflater, parent, false))
        }
        // Because the parent is passed to the inflater, the layout params come from the
        // RecyclerView's layout manager. Only under StaggeredGridLayoutManager does the cast
        // succeed; under any other manager nothing changes.
        if (viewType in FULL_ROW_TYPES) {
            (holder.itemView.layoutParams as? StaggeredGridLayoutManager.LayoutParams)?.isFullSpan = true
        }
        return holder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Each cast holds because onCreateViewHolder built this holder for the view type of the
        // same item class.
        when (val item = items[position]) {
            is IssueArchiveItem -> (holder as IssueViewHolder).bind(
                item,
                { actions.onNext(PublicationPreviewActions.OpenIssue(it)) },
                { actions.onNext(PublicationPreviewActions.DownloadClickAction(it)) },
                { onRemovableItemClick(this, it) },
            )
            is SearchArticleItem -> (holder as ArticleViewHolder).bind(item) {
                // Only the ids are sent; the screen opens the issue at that article.
                actions.onNext(PublicationPreviewActions.OpenArticle(it.issueIdentifier, it.articleId))
            }
            is SearchReplicaItem -> (holder as ReplicaViewHolder).bind(item) {
                actions.onNext(PublicationPreviewActions.OpenReplicaSpreadAction(it.issueIdentifier, it.pageNo, it.spreadId, it.searchBoxes))
            }
            is HeaderArchiveItem -> {
                (holder as HeaderViewHolder).bind(item.headerString)
                // A header takes accessibility focus once per dataId. Rebinding the same header,
                // for example after a full notify, leaves focus where it is, while a header with a
                // new dataId takes it again.
                if (item.autoFocusOnCreate && item.dataId != focusedDataId) {
                    focusedDataId = item.dataId
                    // Posting runs the focus action after the view is attached and laid out,
                    // instead of during binding.
                    holder.itemView.post { holder.itemView.performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null) }
                }
            }
            is RetryArchiveItem -> {
                (holder as RetryViewHolder).bind { actions.onNext(PublicationPreviewActions.RetryClickAction) }
                // A colour of 0 keeps the layout's own text colour for the retry button.
                if (item.retryTextColor != 0) ViewCompat.requireViewById<TextView>(holder.itemView, R.id.retry_button).setTextColor(item.retryTextColor)
            }
            is TitleOverviewItem -> (holder as TitlesOverviewItemViewHolder).bind(
                item,
                { id, token -> actions.onNext(PublicationPreviewActions.IconClickedAction(id, token)) },
            ) { actions.onNext(PublicationPreviewActions.TitleOverviewClickedAction(it)) }
            is BigTitleItem -> (holder as BigTitleViewHolder).bind(item) { id, token ->
                actions.onNext(PublicationPreviewActions.IconClickedAction(id, token))
            }
            is CollapsibleTextItem -> (holder as CollapsibleTextViewHolder).bind(item.text, item.rows, item.isCollapsed) {
                // Only asks for the opposite state. The row changes only when new items, with the
                // flag flipped, are set.
                actions.onNext(PublicationPreviewActions.CollapseTextClickAction(item, !item.isCollapsed))
            }
        }
    }

    companion object {
        /**
         * View types that span every column: header, loading, retry, big title and collapsible
         * text.
         */
        private val FULL_ROW_TYPES = setOf(4, 5, 6, 8, 9)

        /** A remove tap: asks to delete the item's download. */
        @JvmStatic
        fun onRemovableItemClick(adapter: PublicationPreviewAdapter, item: RemovableItem) {
            // Reaches the private subject, so Java holders and other callers can emit a delete
            // request for this adapter.
            adapter.actions.onNext(PublicationPreviewActions.DeleteClickAction(item))
        }
    }
}
