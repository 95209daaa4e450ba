/*
 * Callback for a tap on a replica page, giving the issue, the spread id and the page number.
 */
package se.synenia.media.reader.screens.replicaoverview.adapter.viewholder;

import se.synenia.domain.model.IssueIdentifier;

public interface PageClickListener {
    void onPageClick(IssueIdentifier issueIdentifier, int spreadId, int pageNumber);
}
