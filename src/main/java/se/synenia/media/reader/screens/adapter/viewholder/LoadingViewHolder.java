/*
 * Wraps the given loading row view as a list item; it holds no state and binds nothing.
 */
package se.synenia.media.reader.screens.adapter.viewholder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class LoadingViewHolder extends RecyclerView.ViewHolder {
    public LoadingViewHolder(View loadingView) {
        super(loadingView);
    }
}
