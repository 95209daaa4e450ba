package se.synenia.domain.model

/**
 * A short code that identifies this device to customer support.
 */
data class SupportCode(val code: String)
