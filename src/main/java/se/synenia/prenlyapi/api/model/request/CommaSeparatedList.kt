package se.synenia.prenlyapi.api.model.request

/**
 * A query value that goes out as its items joined by commas, e.g. "1,2,3".
 */
class CommaSeparatedList<T>(private val items: List<T>) {
    override fun toString() = items.joinToString(",")
}
