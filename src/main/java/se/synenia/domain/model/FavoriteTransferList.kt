package se.synenia.domain.model

/**
 * The device's favourite titles before login and the account's current ones.
 */
data class FavoriteTransferList(
    val previousTitleIds: List<Int>,
    val currentTitleIds: List<Int>,
)
