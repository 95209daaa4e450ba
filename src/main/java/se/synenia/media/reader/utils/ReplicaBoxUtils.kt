package se.synenia.media.reader.utils

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import androidx.core.content.ContextCompat
import se.synenia.domain.model.archive.ReplicaPageBox
import se.synenia.media.reader.R

/**
 * The search hit boxes as highlights over a page image of width x height pixels; the drawable
 * has that size.
 */
fun searchBoxThumbnailDrawable(context: Context, boxes: List<ReplicaPageBox>, width: Int, height: Int): LayerDrawable {
    val color = ContextCompat.getColor(context, R.color.search_hit_box)
    val drawable = LayerDrawable(boxes.map { GradientDrawable().apply { setColor(color) } }.toTypedArray<Drawable>())
    boxes.forEachIndexed { i, box ->
        val left = (box.x * width).toInt()
        val top = (box.y * height).toInt()
        val right = width - left - (box.width * width).toInt()
        val bottom = height - top - (box.height * height).toInt()
        drawable.setLayerInset(i, left, top, right, bottom)
    }
    return drawable
}
