/*
 * Turns one start page part's JSON object into a typed part. Jackson calls fromName with the
 * object's name and params fields, the name picks one of four subclasses, and convert turns the
 * raw params map into that kind's params class through DomainJson.mapper.
 */
package se.synenia.domain.model.startpage

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import se.synenia.domain.model.DomainJson

/**
 * One part of the start page: `{"name": kind, "params": {...}}`.
 */
sealed class StartPagePart {
    class Carousel(val params: CarouselStartPageComponentParams) : StartPagePart()
    class Text(val params: TextStartPageComponentParams) : StartPagePart()
    class TitleGroup(val params: TitleGroupStartPageComponentParams) : StartPagePart()
    class LatestIssueHeader(val params: LatestIssueHeaderStartPageComponentParams) : StartPagePart()

    companion object {
        /** The part of that kind with the params; null for an unknown kind. */
        @JvmStatic
        @JsonCreator
        fun fromName(@JsonProperty("name") name: String, @JsonProperty("params") params: Map<String, Any?>?): StartPagePart? {
            // A missing or null params object becomes an empty map, so the params class is built
            // from its defaults; e.g. a carousel without params gets issueLimit 0 and size medium.
            val p = params ?: emptyMap()
            // Names must match exactly, case included; a kind not listed yields null instead of
            // failing the read.
            return when (name) {
                "carousel" -> Carousel(convert(p))
                "text" -> Text(convert(p))
                "title_group" -> TitleGroup(convert(p))
                "latest_issue_header" -> LatestIssueHeader(convert(p))
                else -> null
            }
        }

        private inline fun <reified T> convert(params: Map<String, Any?>): T = DomainJson.mapper.convertValue(params, T::class.java)
    }
}
