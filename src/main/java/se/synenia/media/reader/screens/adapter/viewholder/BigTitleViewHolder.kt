/*
 * Binds a BigTitleItem: the text always, and the icon only when the item carries icon data. An
 * icon tap calls iconOnClick with the item's id and the icon data's token.
 */
package se.synenia.media.reader.screens.adapter.viewholder

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView
import se.synenia.media.reader.R
import se.synenia.media.reader.screens.adapter.items.BigTitleItem

/**
 * A title's name in large type, with its icon (e.g. favourite) when it has one.
 */
class BigTitleViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    /**
     * requireViewById throws while the holder is being built if the layout lacks either view.
     */
    private val text = ViewCompat.requireViewById<TextView>(view, R.id.big_title_text)
    private val icon = ViewCompat.requireViewById<ImageView>(view, R.id.big_title_icon)

    fun bind(item: BigTitleItem, iconOnClick: (id: Long, token: Any) -> Unit) {
        text.text = item.text
        val data = item.icon
        icon.visibility = if (data == null) View.GONE else View.VISIBLE
        icon.setImageDrawable(data?.icon)
        icon.contentDescription = data?.iconContentDescription
        // With no icon the listener is cleared, so a recycled holder can't keep an earlier item's
        // click.
        icon.setOnClickListener(if (data == null) null else View.OnClickListener { iconOnClick(item.id, data.token) })
    }
}
