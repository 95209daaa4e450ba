package se.synenia.media.reader.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;

import com.bumptech.glide.Glide;

import se.synenia.domain.model.IssueIdentifier;
import se.synenia.domain.model.Media;
import se.synenia.media.reader.R;
import se.synenia.media.reader.imageloader.IssueMediaThumbnail;

/**
 * An article image in the text reader, full width at the article image height.
 */
public class ReaderPageLayoutImageView extends AppCompatImageView {
    public interface MediaList {
        Media getMediaByIndex(int index);
    }

    public ReaderPageLayoutImageView(Context context) {
        super(context);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                context.getResources().getDimensionPixelSize(R.dimen.reader_article_image_height)));
        setScaleType(ScaleType.FIT_CENTER);
    }

    /**
     * Shows the media at index of the list (the placeholder when there is none).
     *
     * @param onClick null for an image that does nothing when tapped
     */
    public void init(MediaList mediaList, View.OnClickListener onClick, IssueIdentifier issueIdentifier, int index) {
        setOnClickListener(onClick);
        // Without a listener a tap goes on to the parent (a media container's slideshow pager).
        setClickable(onClick != null);
        Media media = mediaList.getMediaByIndex(index);
        if (media == null) {
            setImageResource(R.drawable.placeholder_issue);
        } else {
            Glide.with(getContext()).load(new IssueMediaThumbnail(issueIdentifier, media))
                    .placeholder(R.drawable.placeholder_issue).error(R.drawable.placeholder_issue).into(this);
        }
    }

    /**
     * Also when the activity is destroyed (the article's views are recycled as it goes).
     */
    public void cancelLoading() {
        Glide.with(getContext().getApplicationContext()).clear(this);
    }
}
