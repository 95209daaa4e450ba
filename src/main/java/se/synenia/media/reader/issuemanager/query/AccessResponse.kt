package se.synenia.media.reader.issuemanager.query

/**
 * Whether the user may read an issue: error is null when access is granted.
 */
data class AccessResponse(val error: Throwable?)
