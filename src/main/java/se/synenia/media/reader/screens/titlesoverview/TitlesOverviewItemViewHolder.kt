/*
 * Binds one TitleOverviewItem into a grid cell: the title text, the cover image loaded with Glide,
 * the row click and an optional favorite icon. The cover URL depends on the cell's width, so the
 * load is posted until after layout. The thumbnail field remembers which media was bound last, so
 * posted work left over from an earlier bind of a recycled holder does nothing.
 */
package se.synenia.media.reader.screens.titlesoverview

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import se.synenia.domain.model.Media
import se.synenia.media.reader.R
import se.synenia.media.reader.databinding.ItemTitlesPreviewBinding
import se.synenia.media.reader.net.GlideUtils
import se.synenia.media.reader.screens.adapter.items.TitleOverviewItem

class TitlesOverviewItemViewHolder(val binding: ItemTitlesPreviewBinding) : RecyclerView.ViewHolder(binding.root) {
    /** The cover of the item bound last; a load posted for another one is dropped. */
    private var thumbnail: Media? = null

    fun bind(
        model: TitleOverviewItem,
        iconOnClick: (id: Long, token: Any) -> Unit = { _, _ -> },
        onClick: (titleId: Int) -> Unit
    ) {
        binding.issueItemTitleText.text = model.title
        thumbnail = model.thumbnail
        // With no thumbnail, the placeholder drawable is shown directly.
        model.thumbnail?.let {
            loadThumbnail(it, model.titleId)
        } ?: Glide.with(binding.issueItemImage).load(R.drawable.placeholder_issue).into(binding.issueItemImage)

        // Replaced on every bind, so the callback always sees the model currently bound.
        binding.root.setOnClickListener { onItemClick(onClick, model, it) }

        val icon = model.icon
        if (icon != null) {
            binding.titleIcon.visibility = View.VISIBLE
            binding.titleIcon.setImageDrawable(icon.icon)
            binding.titleIcon.setOnClickListener {
                iconOnClick(model.id, icon.token)
            }
        } else {
            binding.titleIcon.visibility = View.GONE
            binding.titleIcon.setOnClickListener(null)
        }
    }

    private fun onItemClick(onClick: (Int) -> Unit, item: TitleOverviewItem, view: View) {
        onClick(item.titleId)
    }

    private fun loadThumbnail(media: Media, titleId: Int) {
        // Runs after the pending layout, so itemView.width is measured. The check is by reference,
        // so rebinding even an equal but distinct Media object cancels this load.
        itemView.post {
            if (thumbnail !== media) return@post
            // When the helper returns null, no load is started.
            GlideUtils.getMediaThumbnailGlideUrl(titleId, media, itemView.width)?.let {
                binding.issueItemImage.post {
                    // Checked again, because bind may have run between the two posts.
                    if (thumbnail === media) Glide.with(binding.issueItemImage)
                        .load(it)
                        .apply(
                            RequestOptions().placeholder(R.drawable.placeholder_issue).error(R.drawable.placeholder_issue)
                        )
                        .into(binding.issueItemImage)
                }
            }
        }
    }
}
