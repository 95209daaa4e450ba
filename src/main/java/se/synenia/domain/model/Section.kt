package se.synenia.domain.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.databind.PropertyNamingStrategies
import com.fasterxml.jackson.databind.annotation.JsonNaming

/**
 * A section of an issue; color is "#rrggbb" or null.
 */
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy::class)
@JsonIgnoreProperties(ignoreUnknown = true)
data class Section(
    val id: Int,
    val name: String,
    val slug: String? = null,
    val color: String? = null,
    val templateName: String? = null,
    val media: List<Media> = emptyList(),
)
