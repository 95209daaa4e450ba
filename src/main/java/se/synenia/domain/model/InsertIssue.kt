package se.synenia.domain.model

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.databind.PropertyNamingStrategies
import com.fasterxml.jackson.databind.annotation.JsonNaming

/**
 * Another issue delivered inside this one (a supplement), with its cover thumbnail.
 */
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy::class)
@JsonIgnoreProperties(ignoreUnknown = true)
data class InsertIssue(
    val titleId: Int,
    val issueId: String,
    val thumbnail: Media? = null,
) {
    @JsonIgnore
    fun getIssueIdentifier() = IssueIdentifier(titleId, issueId)
}
