/*
 * Turns colour strings from the app config, start page components, top bar and sections into
 * colour ints. Every getter goes through parseColor with its own fallback, so a missing or
 * malformed value gives that default instead of an exception.
 */
package se.synenia.media.reader.utils

import android.graphics.Color
import se.synenia.domain.model.AppConfig
import se.synenia.domain.model.Section
import se.synenia.domain.model.StartPageData
import se.synenia.domain.model.startpage.CarouselStartPageComponentParams
import se.synenia.domain.model.startpage.StartPageTopBar
import se.synenia.domain.model.startpage.TextStartPageComponentParams

/** The colour of a "#rrggbb" (or "#aarrggbb") string; default when it is missing or no colour. */
fun parseColor(color: String?, default: Int): Int =
    try {
        // isNullOrBlank also smart-casts color to non-null; a blank string such as " " skips
        // parsing and gives the default.
        if (color.isNullOrBlank()) default else Color.parseColor(color)
    } catch (e: IllegalArgumentException) {
        // Color.parseColor throws IllegalArgumentException for unknown names or wrong lengths such
        // as "#12345"; NumberFormatException from bad hex digits is a subclass, so it lands here
        // too.
        default
    }

/**
 * Carousel fallbacks: white background, black header and dark grey description.
 */
val CarouselStartPageComponentParams.parsedBackgroundColor get() = parseColor(backgroundColor, Color.WHITE)
val CarouselStartPageComponentParams.parsedTextColorHeader get() = parseColor(textColorHeader, Color.BLACK)
val CarouselStartPageComponentParams.parsedTextColorDescription get() = parseColor(textColorDescription, Color.DKGRAY)

val TextStartPageComponentParams.parsedBackgroundColor get() = parseColor(backgroundColor, Color.WHITE)
val TextStartPageComponentParams.parsedTextColorHeader get() = parseColor(textColorHeader, Color.BLACK)
val TextStartPageComponentParams.parsedTextColorBody get() = parseColor(textColorBody, Color.DKGRAY)
val TextStartPageComponentParams.parsedSeparatorColor get() = parseColor(separatorColor, Color.LTGRAY)

fun StartPageData.parsedBackgroundColor() = parseColor(backgroundColor, Color.WHITE)
/**
 * Top bar and tab bar colours take their fallback from the caller instead of a fixed colour.
 */
fun StartPageTopBar.parsedBackgroundColor(default: Int) = parseColor(backgroundColor, default)
fun StartPageTopBar.parsedTextColor(default: Int) = parseColor(textColor, default)

fun AppConfig.parsedTabBarTintColor(default: Int) = parseColor(tabBarTintColor, default)

/** The colour of a section's pages, black when it has none. */
fun getPrimaryColor(section: Section) = parseColor(section.color, Color.BLACK)
