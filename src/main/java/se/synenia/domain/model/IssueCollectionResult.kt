/*
 * Pairs an IssueInfo list with a separately stored totalCount, not computed from the list.
 */
package se.synenia.domain.model

data class IssueCollectionResult(
    val issues: List<IssueInfo>,
    val totalCount: Int,
)
