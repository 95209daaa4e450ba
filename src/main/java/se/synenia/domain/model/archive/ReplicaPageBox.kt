package se.synenia.domain.model.archive

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/**
 * A search hit's box on a printed page, in fractions (0..1) of the page's width and height.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class ReplicaPageBox(
    val x: Double,
    val y: Double,
    val width: Double,
    val height: Double,
)
