package se.synenia.domain.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.databind.PropertyNamingStrategies
import com.fasterxml.jackson.databind.annotation.JsonNaming

/**
 * A part of an issue (e.g. "sport"); firstArticleId and firstSpreadId are -1 when it has none.
 */
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy::class)
@JsonIgnoreProperties(ignoreUnknown = true)
data class IssuePart(
    val id: Int,
    val name: String? = null,
    val slug: String? = null,
    val firstArticleId: Int = -1,
    val firstSpreadId: Int = -1,
) {
    fun hasNoValidIdLinks() = firstArticleId == -1 && firstSpreadId == -1
}
