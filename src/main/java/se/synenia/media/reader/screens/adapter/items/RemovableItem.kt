/*
 * Wraps a single issue identifier, so equality follows that identifier alone.
 */
package se.synenia.media.reader.screens.adapter.items

import se.synenia.domain.model.IssueIdentifier

data class RemovableItem(
    val issueIdentifier: IssueIdentifier
)
