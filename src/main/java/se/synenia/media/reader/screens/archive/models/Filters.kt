package se.synenia.media.reader.screens.archive.models

import se.synenia.media.reader.archivefiltermanager.DisplayDate
import se.synenia.media.reader.screens.archive.titleselectordialog.TitleFilterList

/**
 * What the archive lists: search text ("" lists issues), titles and dates.
 */
data class Filters(
    @JvmField val query: String,
    @JvmField val titles: TitleFilterList,
    @JvmField val fromDate: DisplayDate,
    @JvmField val toDate: DisplayDate,
) {
    /** A date is set or some title is not selected. */
    fun isNonQueryFilterSet() = fromDate.date != null || toDate.date != null || !titles.isAllSelected
}
