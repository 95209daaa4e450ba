package se.synenia.domain.model

/**
 * A page and its index in the page list it was taken from.
 */
data class PageInfo(
    val page: Page,
    val position: Int,
)
