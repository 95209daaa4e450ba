/*
 * Gives every item the preview_item_padding dimension on all four sides. Two neighbouring cells
 * are therefore separated by twice that value.
 */
package se.synenia.media.reader.screens.adapter

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import se.synenia.media.reader.R

/**
 * The same space around every cell of a grid.
 */
class GridItemWithPadding : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val padding = view.resources.getDimensionPixelSize(R.dimen.preview_item_padding)
        outRect.set(padding, padding, padding, padding)
    }
}
