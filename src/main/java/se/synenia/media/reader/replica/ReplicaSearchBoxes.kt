package se.synenia.media.reader.replica

import se.synenia.domain.model.archive.ReplicaPageBox

/**
 * Where a search hit is on a printed page (fractions of the page), to be highlighted when the
 * page opens.
 */
data class ReplicaSearchBoxes(val pageNo: Int, val boxes: List<ReplicaPageBox>)
