package se.synenia.domain.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * Names one issue of one title; used as map key and passed in bundles.
 */
@Parcelize
data class IssueIdentifier(
    val titleId: Int,
    val issueId: String,
) : Parcelable
