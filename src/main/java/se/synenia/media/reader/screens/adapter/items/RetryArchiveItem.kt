/*
 * Adapter item carrying a no-internet cause and a retry text color.
 */
package se.synenia.media.reader.screens.adapter.items

import se.synenia.media.reader.event.net.NoInternetCause

data class RetryArchiveItem(
    val errorCause: NoInternetCause,
    val retryTextColor: Int
) : PublicationPreviewAdapterItem {
    /**
     * A fixed constant, so every retry item has the same id whatever its cause or color.
     */
    override val id: Long
        get() = 129994L
}
