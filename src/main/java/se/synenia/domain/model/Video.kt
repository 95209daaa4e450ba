package se.synenia.domain.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/**
 * An embedded video of an article, found by the hash its body refers to. provider is e.g.
 * "youtube" or "vimeo".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class Video(
    val hash: String,
    val provider: String?,
    val url: String?,
)
