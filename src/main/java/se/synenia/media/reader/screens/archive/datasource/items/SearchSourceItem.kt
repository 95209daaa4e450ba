package se.synenia.media.reader.screens.archive.datasource.items

import se.synenia.domain.model.IssueInfo
import se.synenia.domain.model.archive.ArchiveSearchResult

/**
 * One element of an archive page as the server gives it: an issue of the list, or a search hit.
 */
sealed class SearchSourceItem {
    data class IssueSource(val issue: IssueInfo) : SearchSourceItem()

    data class HitSource(val hit: ArchiveSearchResult.Hit) : SearchSourceItem()
}
