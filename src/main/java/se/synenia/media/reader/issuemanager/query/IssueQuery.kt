package se.synenia.media.reader.issuemanager.query

import org.joda.time.LocalDate

/**
 * An archive listing: the titles' issues published between the dates (each optional).
 */
data class IssueQuery(
    val titleIds: List<Int>,
    val fromDate: LocalDate?,
    val toDate: LocalDate?,
)
