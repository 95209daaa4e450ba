/*
 * Jackson transfer object of the interstitial ads for one title id; unknown JSON fields are
 * ignored.
 */
package se.synenia.prenlyapi.api.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import se.synenia.domain.model.InterstitialAd

@JsonIgnoreProperties(ignoreUnknown = true)
data class InterstitialAdsResponseTO(
    @JsonProperty("title_id") val titleId: Int,
    @JsonProperty("ads") val ads: List<InterstitialAd>,
)
