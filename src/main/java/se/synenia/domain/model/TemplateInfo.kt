package se.synenia.domain.model

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.databind.PropertyNamingStrategies
import com.fasterxml.jackson.databind.annotation.JsonNaming
import org.joda.time.DateTime
import java.util.Objects

/**
 * A text-reader template of a title, stored on the media host under its checksum. Equality
 * leaves out lastModified (and the hasNewVersion flag), so a fetched info matches the stored one
 * it may be newer than.
 */
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy::class)
@JsonIgnoreProperties(ignoreUnknown = true)
class TemplateInfo(
    val titleId: Int,
    val name: String,
    val checksum: String,
    val lastModified: DateTime,
) {
    @JsonIgnore
    var hasNewVersion = false

    override fun equals(other: Any?) =
        other is TemplateInfo && other.titleId == titleId && other.name == name && other.checksum == checksum

    override fun hashCode() = Objects.hash(titleId, name, checksum)
}
