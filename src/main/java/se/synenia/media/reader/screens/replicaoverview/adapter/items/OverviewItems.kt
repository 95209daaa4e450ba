package se.synenia.media.reader.screens.replicaoverview.adapter.items

import se.synenia.domain.model.IssueIdentifier
import se.synenia.domain.model.Media

/** A part of an issue in the overview, to jump between. */
data class Bookmark(val issueIdentifier: IssueIdentifier, @JvmField val name: String)

/** A cell of the replica overview. */
sealed interface OverviewItem {
    val bookmark: Bookmark
}

/** An issue's front page, which opens and closes the list of its spreads. */
data class FirstPageItem(
    val issueIdentifier: IssueIdentifier,
    val title: String?,
    val thumbnail: Media?,
    override val bookmark: Bookmark,
    val isExpanded: Boolean = false,
) : OverviewItem {
    fun setIsExpanded(expanded: Boolean): OverviewItem = copy(isExpanded = expanded)
}

/** A spread: one page (left only, numbers equal) or two. */
data class SpreadItem(
    val issueIdentifier: IssueIdentifier,
    val spreadId: Int,
    val leftPageNumber: Int,
    val rightPageNumber: Int,
    val leftMedia: Media?,
    val rightMedia: Media?,
    val isSelected: Boolean,
    override val bookmark: Bookmark,
    val isLoading: Boolean = false,
) : OverviewItem

/** An issue's cells; loaded once the issue itself is (an insert starts with its front page only). */
data class IssueData(val issueIdentifier: IssueIdentifier, val overviewItems: List<OverviewItem>, val isLoaded: Boolean)
