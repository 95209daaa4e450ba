package se.synenia.domain.model

/**
 * How far back in time to look for an issue.
 */
data class Duration(val years: Int) {
    companion object {
        @JvmStatic
        fun year(years: Int) = Duration(years)
    }
}
