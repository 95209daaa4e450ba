package se.synenia.prenlyapi.api.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import se.synenia.domain.model.IssueInfo

/**
 * totalCount counts all issues matching the request, not only those in this answer.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class IssueListTO(
    @JsonProperty("issues") val issues: List<IssueInfo>,
    @JsonProperty("total_count") val totalCount: Int,
)
