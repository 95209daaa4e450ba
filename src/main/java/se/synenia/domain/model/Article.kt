package se.synenia.domain.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.databind.PropertyNamingStrategies
import com.fasterxml.jackson.databind.annotation.JsonNaming

/**
 * An article of an issue. A child article (parentId set) is shown inside its main article, not
 * on a page of its own. body is HTML; documentSchema is the checksum of its layout schema on the
 * media host.
 */
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy::class)
@JsonIgnoreProperties(ignoreUnknown = true)
data class Article(
    val id: Int,
    val externalId: String? = null,
    val name: String,
    val slug: String? = null,
    val sectionId: Int? = null,
    val sectionSlug: String? = null,
    val parentId: Int? = null,
    val templateName: String? = null,
    val documentSchema: String? = null,
    val body: String? = null,
    val media: List<Media> = emptyList(),
    val videos: List<Video> = emptyList(),
) {
    fun getVideoByHash(hash: String) = videos.firstOrNull { it.hash == hash }
}
