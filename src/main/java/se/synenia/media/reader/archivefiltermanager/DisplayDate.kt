package se.synenia.media.reader.archivefiltermanager

import org.joda.time.LocalDate

/**
 * A date filter's value; date is null when the filter is not set.
 */
data class DisplayDate(@JvmField val date: LocalDate?) {
    companion object {
        @JvmStatic
        fun NoValue() = DisplayDate(null)

        @JvmStatic
        fun wrap(date: LocalDate?) = DisplayDate(date)
    }
}
