package se.synenia.domain.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.databind.PropertyNamingStrategies
import com.fasterxml.jackson.databind.annotation.JsonNaming
import org.joda.time.LocalDate

/**
 * A short description of an issue, fetched without the issue itself.
 */
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy::class)
@JsonIgnoreProperties(ignoreUnknown = true)
data class IssueMetaData(
    val issueId: String,
    val titleId: Int,
    val name: String,
    val publicationDate: LocalDate? = null,
    val pageCount: Int = 0,
    val articleCount: Int = 0,
)
