/*
 * Jackson transfer object of an archive search answer: the total hit count and the hits, read
 * straight into domain hits.
 */
package se.synenia.prenlyapi.api.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import se.synenia.domain.model.archive.ArchiveSearchResult

@JsonIgnoreProperties(ignoreUnknown = true)
data class ArchiveSearchResultTO(
    @JsonProperty("total_count") val totalCount: Int,
    @JsonProperty("hits") val hits: List<ArchiveSearchResult.Hit>,
)
