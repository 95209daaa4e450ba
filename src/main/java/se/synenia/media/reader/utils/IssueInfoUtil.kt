/*
 * Builds writers that batch changes to an issue's cached info. Each setter records a lambda and
 * returns the same writer for chaining. commit hands IssueInfoCache.change one function that runs
 * the recorded lambdas in call order on the info object it is given.
 */
package se.synenia.media.reader.utils

import org.joda.time.DateTime
import se.synenia.domain.model.IssueIdentifier
import se.synenia.domain.model.IssueInfo
import se.synenia.media.reader.database.IssueInfoCache

object IssueInfoUtil {
    /**
     * Both overloads make a fresh writer, so changes are never shared between writers.
     */
    fun getWriter(issueInfo: IssueInfo) = getWriter(issueInfo.getIdentifier())

    fun getWriter(identifier: IssueIdentifier) = Writer(identifier)

    /**
     * Collects changes to what the device knows of an issue; commit applies them together to the
     * cached info (IssueInfoCache.change).
     */
    class Writer internal constructor(private val identifier: IssueIdentifier) {
        // Replayed in insertion order, so a field set twice keeps the later value, e.g.
        // setRead(true).setRead(false) leaves the issue unread.
        private val changes = ArrayList<(IssueInfo) -> Unit>()

        fun setRead(read: Boolean) = apply { changes.add { it.isRead = read } }

        fun setAvailableOffline(availableOffline: Boolean) = apply { changes.add { it.isAvailableOffline = availableOffline } }

        fun setMediaDownloaded(mediaDownloaded: Boolean) = apply { changes.add { it.mediaDownloaded = mediaDownloaded } }

        fun setTextDownloaded(textDownloaded: Boolean) = apply { changes.add { it.textDownloaded = textDownloaded } }

        fun setDownloadedDate(downloadedDate: DateTime?) = apply { changes.add { it.downloadedDate = downloadedDate } }

        fun setPurchased(purchased: Boolean) = apply { changes.add { it.purchased = purchased } }

        // Nothing reaches the cache until commit; the list is not cleared, so committing again
        // applies the same changes again.
        fun commit() = IssueInfoCache.change(identifier) { info -> changes.forEach { it(info) } }
    }
}
