package se.synenia.domain.model

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.PropertyNamingStrategies
import com.fasterxml.jackson.databind.annotation.JsonNaming
import org.joda.time.DateTime
import org.joda.time.LocalDate

/**
 * An issue as listed by the server, plus what this device knows of it (read, downloaded,
 * purchased); the server leaves those out.
 */
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy::class)
@JsonIgnoreProperties(ignoreUnknown = true)
data class IssueInfo(
    @JsonProperty("id") val issueId: String,
    val titleId: Int,
    val name: String,
    val publicationDate: LocalDate? = null,
    val thumbnail: Media? = null,
    @JsonProperty("read") var isRead: Boolean = false,
    @JsonProperty("available_offline") var isAvailableOffline: Boolean = false,
    var mediaDownloaded: Boolean = false,
    var textDownloaded: Boolean = false,
    var downloadedDate: DateTime? = null,
    var purchased: Boolean = false,
) {
    @JsonIgnore
    fun getIdentifier() = IssueIdentifier(titleId, issueId)
}
