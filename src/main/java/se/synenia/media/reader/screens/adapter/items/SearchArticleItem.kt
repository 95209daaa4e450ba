/*
 * Data for one article search-hit row, compared by all its fields. The id mixes the issue and the
 * article, so article rows of one issue differ.
 */
package se.synenia.media.reader.screens.adapter.items

import org.joda.time.LocalDate
import se.synenia.domain.model.IssueIdentifier
import se.synenia.domain.model.Media

/**
 * A search hit in an article; the texts may hold HTML.
 */
data class SearchArticleItem(
    val issueIdentifier: IssueIdentifier,
    val articleId: Int,
    val titleName: String,
    val issuePublicationDate: LocalDate?,
    val headline: String?,
    val excerpt: String?,
    val footer: String?,
    val media: Media?,
    val isLoading: Boolean,
) : PublicationPreviewAdapterItem {
    /**
     * For example, an issue hash of 10 and article 7 give 31 × 10 + 7 = 317.
     */
    override val id: Long
        get() = 31L * issueIdentifier.hashCode() + articleId

    fun hasMedia() = media != null
}
