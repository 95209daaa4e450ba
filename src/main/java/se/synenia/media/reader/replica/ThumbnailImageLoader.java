/*
 * Shows an issue thumbnail in an ImageView, either asynchronously through Glide or, when there is
 * no media, by setting the placeholder directly.
 */
package se.synenia.media.reader.replica;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import se.synenia.domain.model.IssueIdentifier;
import se.synenia.domain.model.Media;
import se.synenia.media.reader.R;
import se.synenia.media.reader.imageloader.IssueMediaThumbnail;

public class ThumbnailImageLoader {

    public static void loadThumbnail(IssueIdentifier identifier, Media media, ImageView imageView) {
        if (media != null) {
            loadThumbnailIntoImageView(identifier, media, imageView);
        } else {
            // No Glide request is started in this branch, so the view gets the placeholder at
            // once.
            imageView.setImageDrawable(imageView.getContext().getResources().getDrawable(R.drawable.placeholder_issue));
        }
    }

    private static void loadThumbnailIntoImageView(IssueIdentifier issueIdentifier, Media media, ImageView imageView) {
        // The timeout is in milliseconds, so 60 * 1000 allows one minute per load.
        RequestBuilder<Drawable> requestBuilder = Glide.with(imageView.getContext())
            .load(new IssueMediaThumbnail(issueIdentifier, media))
            .timeout(60 * 1000);
        // The same placeholder is shown while loading and stays if the load fails.
        requestBuilder = requestBuilder
            .error(R.drawable.placeholder_issue)
            .placeholder(R.drawable.placeholder_issue);
        requestBuilder.into(imageView);
    }
}
