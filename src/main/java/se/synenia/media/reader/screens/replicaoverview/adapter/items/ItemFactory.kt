/*
 * Turns an issue into overview cells, and builds the single front-page cell for an insert. Each
 * issue cell carries a Bookmark. Its name is the first part whose predicate matches the spread's
 * part slug, or the issue name when none matches.
 */
package se.synenia.media.reader.screens.replicaoverview.adapter.items

import se.synenia.domain.model.InsertIssue
import se.synenia.domain.model.Issue
import se.synenia.domain.model.IssueIdentifier
import se.synenia.domain.model.IssuePart
import se.synenia.media.reader.replica.ReplicaPredicate

/** Makes the overview's cells of an issue: its front page, then its spreads, each marked with its part. */
object ItemFactory {
    @JvmStatic
    fun createDisplayObjectsForIssue(issue: Issue, selectedIssue: IssueIdentifier?, selectedSpreadPos: Int, showTitle: Boolean): List<OverviewItem> {
        val id = issue.getIdentifier()
        fun bookmark(partSlug: String?): Bookmark {
            val predicate = ReplicaPredicate(partSlug)
            // With no matching part, for example a null slug that no part accepts, the bookmark
            // falls back to the issue name.
            return Bookmark(id, issue.parts.firstOrNull { predicate.test(it as Any) }?.name ?: issue.name)
        }
        // The front page image is the first page of the first spread, and null when the issue has
        // no spreads.
        val items = mutableListOf<OverviewItem>(
            FirstPageItem(id, if (showTitle) issue.name else null,
                issue.replicaSpreads.firstOrNull()?.pages?.firstOrNull()?.imageMedia,
                bookmark(issue.replicaSpreads.firstOrNull()?.partSlug)),
        )
        // A spread is selected only when this is the selected issue and its index in
        // replicaSpreads equals selectedSpreadPos.
        issue.replicaSpreads.forEachIndexed { position, spread ->
            val left = spread.pages.firstOrNull()
            val right = spread.pages.getOrNull(1)
            // A one-page spread has no right page, so both numbers come from the left page; page 1
            // alone gives 1 and 1. A spread with no pages gives -1 and -1.
            items += SpreadItem(id, spread.id, left?.pageNumber ?: -1, (right ?: left)?.pageNumber ?: -1,
                left?.imageMedia, right?.imageMedia, id == selectedIssue && position == selectedSpreadPos,
                bookmark(spread.partSlug))
        }
        return items
    }

    @JvmStatic
    fun createFirstPage(insertIssue: InsertIssue): OverviewItem {
        val id = insertIssue.getIssueIdentifier()
        // An insert's cell has no title, and its thumbnail comes from the insert itself.
        return FirstPageItem(id, null, insertIssue.thumbnail, Bookmark(id, ""))
    }
}
