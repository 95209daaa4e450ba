package se.synenia.media.reader.archivefiltermanager

/**
 * Whether each title is selected in the archive, keyed by title id as a string; a title not in
 * the map counts as selected.
 */
data class ArchiveFilterTitles(val archiveFilterTitles: Map<String, Boolean>) {
    fun isAllTitlesSelected() = false !in archiveFilterTitles.values
}
