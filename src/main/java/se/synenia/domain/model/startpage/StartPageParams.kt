package se.synenia.domain.model.startpage

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.PropertyNamingStrategies
import com.fasterxml.jackson.databind.annotation.JsonNaming

/**
 * A strip of issue covers. Titles: the favourites when useFavoriteTitles, else the user's chosen
 * title when useUserPreferredTitle, else titles. Issues: one per filter (that many years back)
 * when issues is set, else those of numberOfDays days ending startDay days ago (each title's
 * numberOfDays newest after skipping its startDay newest when countIssuesPerTitle), else the
 * cached ones from startIndex (issueLimit, 0 = 30). header may hold `[title]` (the title names).
 * Colours are "#rrggbb".
 */
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy::class)
@JsonIgnoreProperties(ignoreUnknown = true)
class CarouselStartPageComponentParams(
    @JvmField val issues: List<IssueFilter>? = null,
    @JvmField val titles: List<Int>? = null,
    @JvmField val useFavoriteTitles: Boolean = false,
    @JvmField val useUserPreferredTitle: Boolean = false,
    @JvmField val header: String = "",
    @JvmField val description: String? = null,
    @JvmField val numberOfDays: Int = 0,
    @JvmField val startDay: Int = 0,
    @JvmField val startIndex: Int = 0,
    @JvmField val issueLimit: Int = 0,
    @JsonProperty("count_issues_per_title") val isCountIssuesPerTitle: Boolean = false,
    val size: Size = Size.medium,
    val backgroundColor: String? = null,
    val textColorHeader: String? = null,
    val textColorDescription: String? = null,
) {
    @Suppress("EnumEntryName")
    enum class Size { small, medium, large }
}

/** An issue published amount years ago. */
@JsonIgnoreProperties(ignoreUnknown = true)
class IssueFilter(@JsonProperty("amount") val amount: Int)

/** A header and a body text over a separator. */
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy::class)
@JsonIgnoreProperties(ignoreUnknown = true)
class TextStartPageComponentParams(
    @JvmField val header: String? = null,
    @JvmField val body: String? = null,
    val backgroundColor: String? = null,
    val textColorHeader: String? = null,
    val textColorBody: String? = null,
    val separatorColor: String? = null,
)

/**
 * Per title group (those with the ids of groupTypes; all when empty): primaryComponent over its
 * main titles, secondaryComponent over its inserts (an empty name leaves one out). Their headers
 * may hold `[subscription_name]`, `[subscription_standard_titles]`, `[subscription_inset_titles]`.
 */
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy::class)
@JsonIgnoreProperties(ignoreUnknown = true)
class TitleGroupStartPageComponentParams(
    val groupTypes: List<Int> = emptyList(),
    @JvmField val primaryComponent: ComponentHolder = ComponentHolder(),
    @JvmField val secondaryComponent: ComponentHolder = ComponentHolder(),
)

/** A part kind (see StartPagePart.fromName) and its params. */
@JsonIgnoreProperties(ignoreUnknown = true)
class ComponentHolder(
    @JvmField @JsonProperty("name") val name: String = "",
    @JvmField @JsonProperty("params") val params: Map<String, Any?> = emptyMap(),
)

/** The newest issue of a title, as a large cover at the top of the start page. */
@JsonIgnoreProperties(ignoreUnknown = true)
class LatestIssueHeaderStartPageComponentParams(@JsonProperty("title") val title: Int)

/**
 * The bar over the start page with the logo image; with backgroundRevealOnScroll it starts
 * transparent over a latest-issue header and fills as that scrolls away.
 */
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy::class)
@JsonIgnoreProperties(ignoreUnknown = true)
class StartPageTopBar(
    val image: String? = null,
    @JsonProperty("hidden") val isHidden: Boolean = false,
    @JsonProperty("background_reveal_on_scroll") val isBackgroundRevealOnScroll: Boolean = false,
    val backgroundColor: String? = null,
    val textColor: String? = null,
)
