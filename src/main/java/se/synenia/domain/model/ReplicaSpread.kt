package se.synenia.domain.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.databind.PropertyNamingStrategies
import com.fasterxml.jackson.databind.annotation.JsonNaming

/**
 * One or two printed pages shown side by side, in the issue part partSlug.
 */
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy::class)
@JsonIgnoreProperties(ignoreUnknown = true)
data class ReplicaSpread(
    val id: Int,
    val partSlug: String? = null,
    val pages: List<ReplicaPage> = emptyList(),
)
