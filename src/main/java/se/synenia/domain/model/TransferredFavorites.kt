package se.synenia.domain.model

/**
 * The account's favourite titles after a transfer.
 */
data class TransferredFavorites(
    val titleIds: List<Int>,
)
