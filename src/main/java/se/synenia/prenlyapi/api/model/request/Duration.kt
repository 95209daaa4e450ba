package se.synenia.prenlyapi.api.model.request

/**
 * A look-back offset as sent in duration_offsets: an ISO-8601 period, e.g. "P1Y".
 */
data class Duration(val years: Int) {
    override fun toString() = "P${years}Y"
}
