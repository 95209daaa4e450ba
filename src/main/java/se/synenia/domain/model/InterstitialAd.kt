package se.synenia.domain.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.databind.PropertyNamingStrategies
import com.fasterxml.jackson.databind.annotation.JsonNaming

/**
 * A full-screen ad shown between pages: an image and the page it links to.
 */
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy::class)
@JsonIgnoreProperties(ignoreUnknown = true)
data class InterstitialAd(
    val id: String,
    val name: String? = null,
    val media: Media? = null,
    val linkUrl: String? = null,
)
