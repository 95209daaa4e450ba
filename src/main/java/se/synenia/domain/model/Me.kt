/*
 * Groups the login flag, user, global event data map and favorites into one value.
 */
package se.synenia.domain.model

data class Me(
    val isLoggedIn: Boolean,
    val user: User,
    val globalEventData: Map<String, String>,
    val favorites: Favorites,
)
