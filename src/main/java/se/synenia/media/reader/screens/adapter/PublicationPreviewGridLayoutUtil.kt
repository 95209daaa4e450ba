package se.synenia.media.reader.screens.adapter

import android.content.Context

object PublicationPreviewGridLayoutUtil {
    private const val CARD_WIDTH_DP = 180f

    /** One column per 180dp of screen width, at least 2 (also without a context). */
    @JvmStatic
    fun getSpanCount(context: Context?): Int {
        val metrics = context?.resources?.displayMetrics ?: return 2
        return maxOf(2, (metrics.widthPixels / metrics.density / CARD_WIDTH_DP).toInt())
    }
}
