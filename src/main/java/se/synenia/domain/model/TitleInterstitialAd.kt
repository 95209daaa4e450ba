package se.synenia.domain.model

/**
 * The active interstitial ads of a title; none for a title without ads.
 */
data class TitleInterstitialAd @JvmOverloads constructor(
    val titleId: Int,
    val interstitialAds: List<InterstitialAd> = emptyList(),
)
