package se.synenia.media.reader.issuemanager.query

import org.joda.time.LocalDate

/**
 * An archive search: the text in the titles' issues published between the dates (each optional).
 */
data class SearchQuery(
    val enabledTitles: List<Int>,
    val queryText: String,
    val fromDate: LocalDate?,
    val toDate: LocalDate?,
)
