package se.synenia.media.reader.screens.adapter

import androidx.recyclerview.widget.DefaultItemAnimator

/**
 * Animates rows coming and going; a row updated in place (download progress, loading) does not
 * cross-fade.
 */
class PreviewItemAnimator : DefaultItemAnimator() {
    init {
        supportsChangeAnimations = false
    }
}
