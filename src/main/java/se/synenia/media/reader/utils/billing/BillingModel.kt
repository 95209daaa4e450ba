package se.synenia.media.reader.utils.billing

import se.synenia.domain.model.IssueIdentifier

/**
 * A purchase under way: its token once the store gave one, the SKU type ("inapp" or "subs"), and
 * the issue it buys, if any. Kept in Preferences as JSON.
 */
data class BillingModel(
    var purchaseToken: String?,
    val skuType: String?,
    val issueIdentifier: IssueIdentifier?,
)
