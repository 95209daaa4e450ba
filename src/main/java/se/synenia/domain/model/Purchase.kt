/*
 * Records one purchase: package name, token and a mutable ArrayList of skus.
 */
package se.synenia.domain.model

data class Purchase(
    val packageName: String,
    val purchaseToken: String,
    val skus: ArrayList<String>,
)
