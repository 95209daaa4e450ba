/*
 * Wraps a list of integer title ids; Me carries one as its favorites.
 */
package se.synenia.domain.model

data class Favorites(
    val titleIds: List<Int>
)
