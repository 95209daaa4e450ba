package se.synenia.domain.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.PropertyNamingStrategies
import com.fasterxml.jackson.databind.annotation.JsonNaming
import se.synenia.domain.model.startpage.StartPagePart
import se.synenia.domain.model.startpage.StartPageTopBar

/**
 * The start page of the app config (`start_page.data`): background image and colour, top bar and
 * the parts shown from top to bottom. Image names are media ids on the media host.
 */
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy::class)
@JsonIgnoreProperties(ignoreUnknown = true)
class StartPageData(
    val backgroundImage: String? = null,
    val backgroundColor: String? = null,
    val topBar: StartPageTopBar = StartPageTopBar(),
    val layout: StartPageLayout = StartPageLayout(emptyList()),
) {
    companion object {
        /** The start page of the config; null when it has none. */
        @JvmStatic
        fun fromAppConfig(appConfig: AppConfig): StartPageData? =
            appConfig.startPage?.let { DomainJson.mapper.convertValue(it, StartPageData::class.java) }
    }
}

/** The parts of a start page; parts of unknown kinds are left out. */
@JsonIgnoreProperties(ignoreUnknown = true)
class StartPageLayout(@JsonProperty("parts") parts: List<StartPagePart?>) {
    val parts: List<StartPagePart> = parts.filterNotNull()
}
