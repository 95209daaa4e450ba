package se.synenia.media.reader.screens.startpage.effects

/** Ask whether to add the device's favourite titles (newFavoriteIds) to the user's. */
data class ShowFavoritesEffect(val newFavoriteIds: List<Int>)
