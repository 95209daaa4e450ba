package se.synenia.domain.model.archive

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.databind.PropertyNamingStrategies
import com.fasterxml.jackson.databind.annotation.JsonNaming
import org.joda.time.LocalDate
import se.synenia.domain.model.IssueIdentifier
import se.synenia.domain.model.Media

/**
 * One page of archive search hits; totalCount counts all hits of the search.
 */
data class ArchiveSearchResult(
    val totalCount: Int,
    val hits: List<Hit>,
) {
    /**
     * An article hit (articleId, headline, excerpt, footer) or a printed-page hit (spreadId,
     * pageNumber, body, boxes) in an issue.
     */
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy::class)
    @JsonIgnoreProperties(ignoreUnknown = true)
    data class Hit(
        val type: Type,
        val titleId: Int,
        val issueId: String,
        val issueName: String? = null,
        val publicationDate: LocalDate? = null,
        val media: Media? = null,
        val articleId: Int = -1,
        val headline: String? = null,
        val excerpt: String? = null,
        val footer: String? = null,
        val spreadId: Int = -1,
        val pageNumber: Int = -1,
        val body: String? = null,
        val boxes: List<ReplicaPageBox> = emptyList(),
    ) {
        @JsonIgnore
        fun getIssueIdentifier() = IssueIdentifier(titleId, issueId)
    }

    @Suppress("EnumEntryName")
    enum class Type { article, replica }
}
