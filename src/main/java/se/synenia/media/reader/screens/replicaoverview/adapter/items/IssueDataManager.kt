/*
 * Holds the overview's per-issue data in a BehaviorSubject seeded with an empty list. Every change
 * reads the current value, builds a new list and emits it, so itemStream and bookmarkStream
 * subscribers see each version. The non-null reads rely on the seed, and only non-null lists are
 * ever emitted.
 */
package se.synenia.media.reader.screens.replicaoverview.adapter.items

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.BehaviorSubject
import se.synenia.domain.model.IssueIdentifier

/** The issues of the overview, in order, with their cells; each change is emitted. */
class IssueDataManager {
    private val data = BehaviorSubject.createDefault(emptyList<IssueData>())

    @JvmField
    val itemStream: Observable<List<IssueData>> = data.hide()

    @JvmField
    val bookmarkStream: Observable<List<Bookmark>> = itemStream.map(::bookmarksOf)

    fun clear() = data.onNext(emptyList())

    fun setData(issueData: List<IssueData>) = data.onNext(issueData)

    /**
     * True only when an entry for the issue exists and is marked loaded; an unknown issue gives
     * false.
     */
    fun isIssueLoaded(identifier: IssueIdentifier) = data.value!!.any { it.issueIdentifier == identifier && it.isLoaded }

    fun updateIssueData(issueData: IssueData) = updateIssueData(listOf(issueData))

    /** Each issue's data takes the place of the issue's old data, or goes last. */
    fun updateIssueData(issueData: List<IssueData>) {
        val byId = issueData.associateBy { it.issueIdentifier }
        val old = data.value!!
        // For example, old [A, B] with new [B', C] gives [A, B', C]. Existing positions are kept,
        // and unknown issues are appended in the given order.
        data.onNext(old.map { byId[it.issueIdentifier] ?: it } + issueData.filter { new -> old.none { it.issueIdentifier == new.issueIdentifier } })
    }

    /** The issues named go first, in that order. */
    fun updateOrder(order: List<IssueIdentifier>) =
        data.onNext(data.value!!.sortedBy { order.indexOf(it.issueIdentifier).let { i -> if (i < 0) order.size else i } })

    fun getBookmarks() = bookmarksOf(data.value!!)

    /**
     * Only the matching spread of the matching issue changes; every IssueData is still copied and
     * the whole list re-emitted.
     */
    fun setLoadingIndicator(identifier: IssueIdentifier, spreadId: Int, loading: Boolean) = data.onNext(data.value!!.map { issue ->
        issue.copy(overviewItems = issue.overviewItems.map {
            if (it is SpreadItem && it.issueIdentifier == identifier && it.spreadId == spreadId) it.copy(isLoading = loading) else it
        })
    })

    /**
     * Bookmarks come in cell order, with duplicates (same issue and name) kept only at their first
     * appearance.
     */
    private fun bookmarksOf(issueData: List<IssueData>) = issueData.flatMap { it.overviewItems }.map { it.bookmark }.distinct()
}
