/*
 * Holds a title group from snake_case JSON; titleIds is built once, at construction, from the
 * members in their listed order.
 */
package se.synenia.domain.model

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.databind.PropertyNamingStrategies
import com.fasterxml.jackson.databind.annotation.JsonNaming

/**
 * A group of titles sold together (a subscription): its main titles and their inserts.
 */
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy::class)
@JsonIgnoreProperties(ignoreUnknown = true)
data class TitleGroup(
    val id: Int,
    val name: String,
    val titles: List<Member>,
) {
    /**
     * Derived from titles and kept out of JSON, so it is never read from or written as a key.
     */
    @field:JsonIgnore
    @JvmField
    val titleIds: List<Int> = titles.map { it.titleId }

    /**
     * A member whose JSON has no type counts as main.
     */
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy::class)
    data class Member(
        val titleId: Int,
        val type: TitleType = TitleType.main,
    )

    @Suppress("EnumEntryName")
    enum class TitleType { main, insert }
}
