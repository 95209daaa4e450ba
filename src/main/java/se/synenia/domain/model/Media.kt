package se.synenia.domain.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.databind.PropertyNamingStrategies
import com.fasterxml.jackson.databind.annotation.JsonNaming

/**
 * A file on the media host, fetched by id. thumbnailId names its scaled preview image. Media
 * with an url only links elsewhere and is never downloaded.
 */
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy::class)
@JsonIgnoreProperties(ignoreUnknown = true)
data class Media(
    val id: String,
    val size: Long = 0,
    val thumbnailId: String? = null,
    val url: String? = null,
) {
    fun canBeDownloaded() = url == null
}
