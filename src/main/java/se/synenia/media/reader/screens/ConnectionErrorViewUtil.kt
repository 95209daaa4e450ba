package se.synenia.media.reader.screens

import android.content.res.ColorStateList
import android.view.View
import se.synenia.media.reader.R
import se.synenia.media.reader.databinding.DialogConnectionErrorBinding
import se.synenia.media.reader.event.net.NoInternetCause

/** Shows the connection error view: why, a retry button and a way to the downloaded issues. */
object ConnectionErrorViewUtil {
    /** @param tintColor the buttons' colour; 0 keeps the theme's */
    fun displayConnectionErrorView(
        cause: NoInternetCause,
        binding: DialogConnectionErrorBinding,
        openMyContent: View.OnClickListener,
        retry: View.OnClickListener,
        tintColor: Int,
    ) {
        binding.connectionErrorMessage.setText(
            if (cause == NoInternetCause.NO_INTERNET) R.string.no_internet_connection else R.string.server_unreachable
        )
        binding.retryButton.setOnClickListener(retry)
        binding.myContentButton.setOnClickListener(openMyContent)
        if (tintColor != 0) {
            binding.retryButton.backgroundTintList = ColorStateList.valueOf(tintColor)
            binding.myContentButton.backgroundTintList = ColorStateList.valueOf(tintColor)
        }
        binding.root.visibility = View.VISIBLE
    }
}
