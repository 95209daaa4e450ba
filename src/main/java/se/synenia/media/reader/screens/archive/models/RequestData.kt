package se.synenia.media.reader.screens.archive.models

/**
 * Which list request the rows belong to, and how many entries it has in all (-1 unknown).
 */
data class RequestData(val id: Long, val totalEntries: Int)
