/*
 * Shows a text start page component made of a header, a tinted separator and a body. create
 * inflates a placeholder frame that shows a device- and orientation-specific image, then calls
 * setupContent right away. setupContent builds the text view, marks the component finished,
 * removes the placeholder image and adds the content as the frame's first child. setupContent and
 * getPlaceholder both need the context saved in create, so setupContent does nothing before create
 * has run. The save, destroy and invalidate hooks are empty.
 */
package se.synenia.media.reader.widget.startpage;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import se.synenia.domain.model.startpage.TextStartPageComponentParams;
import se.synenia.media.reader.R;
import se.synenia.media.reader.base.ui.contract.Font;
import se.synenia.media.reader.base.ui.contract.FontWeight;
import se.synenia.media.reader.event.OrientationChangedEvent;
import se.synenia.media.reader.utils.ColorMapperKt;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

public class TextStartPageComponent extends StartPageProgressComponent {
    private static final String TAG = TextStartPageComponent.class.getSimpleName();
    /**
     * Supplies the header and body text and every parsed color used in setupContent.
     */
    private TextStartPageComponentParams params;
    private Context context = null;
    /**
     * Returned from create as the component's view, and later holds the text content.
     */
    private View placeholderView = null;
    private View contentView = null;

    // region **** Constructor ****
    public TextStartPageComponent(TextStartPageComponentParams params) {
        this.params = params;
    }

    // END region

    // region **** Public Functions ****

    @Override
    public View create(Context context, ViewGroup container, StartPageView startPageView, Bundle savedInstanceState, String tagPrefix) {
        this.context = context;
        // Inflate the progress placeholder we want to use
        placeholderView = LayoutInflater.from(context).inflate(R.layout.start_page_component_placeholder_view, null, false);

        ImageView placeholderImageView = placeholderView.findViewById(R.id.placeholder_imageview);
        placeholderImageView.setImageDrawable(getPlaceholder());
        // The content is built in the same call, so the placeholder image is removed before create
        // returns.
        setupContent();
        return placeholderView;
    }

    @Override
    public void setupContent() {
        // Guards calls made before create, which is what sets context.
        if (context == null) {
            return;
        }

        contentView = LayoutInflater.from(context).inflate(R.layout.start_page_component_text, null, false);
        contentView.setBackground(new ColorDrawable(ColorMapperKt.getParsedBackgroundColor(params)));

        final TextView headerTextView = contentView.findViewById(R.id.header_text_view);
        headerTextView.setText(params.header);
        headerTextView.setTextColor(ColorMapperKt.getParsedTextColorHeader(params));
        // The header and body both use Lato at regular weight.
        Font theFont = Font.LATO;
        headerTextView.setTypeface(theFont.getTypeface(context, FontWeight.REGULAR));

        final TextView bodyTextView = contentView.findViewById(R.id.body_text_view);
        bodyTextView.setText(params.body);
        bodyTextView.setTextColor(ColorMapperKt.getParsedTextColorBody(params));
        bodyTextView.setTypeface(theFont.getTypeface(context, FontWeight.REGULAR));

        Drawable separatorDrawable = ContextCompat.getDrawable(context, R.drawable.start_page_component_text_separator);
        // If the drawable cannot be loaded, the separator gets a null background and no tint.
        if (separatorDrawable != null) {
            // Tint the separator with the configured color
            DrawableCompat.setTint(separatorDrawable, ColorMapperKt.getParsedSeparatorColor(params));
        }
        contentView.findViewById(R.id.separator).setBackground(separatorDrawable);
        // The order is: mark finished, take out the placeholder image, then add the content at
        // index 0 so it becomes the frame's first child.
        setFinished(true);
        hidePlaceholder();
        ((ViewGroup) placeholderView).addView(contentView, 0);
    }

    @Override
    public void onDestroyEntry() {

    }

    @Override
    public void hidePlaceholder() {
        // After the first call the image view is gone, findViewById returns null, and later calls
        // do nothing.
        ImageView placeholderImageView = placeholderView.findViewById(R.id.placeholder_imageview);
        if (placeholderImageView != null) {
            placeholderImageView.setImageDrawable(null);
            placeholderImageView.removeOnLayoutChangeListener(viewChangeListener);
            ((ViewGroup) placeholderImageView.getParent()).removeView(placeholderImageView);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedState, String tagPrefix) {

    }

    @Override
    public void invalidate() {

    }

    @Override
    public boolean shouldAddToScrollView() {
        // Text components are always placed in the scroll view.
        return true;
    }

    @Override
    public void onDestroyView() {

    }

    private View.OnLayoutChangeListener viewChangeListener = null;

    private Drawable getPlaceholder() {
        Resources res = context.getResources();

        // The isTablet boolean resource and the current orientation pick one of four drawables;
        // for example, a tablet in landscape gets text_component_tablet_landscape.
        boolean isTablet = res.getBoolean(se.synenia.media.reader.base.R.bool.isTablet);
        boolean landscape = (res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);

        if (isTablet) {
            if (landscape) {
                return res.getDrawable(R.drawable.text_component_tablet_landscape);
            } else {
                return res.getDrawable(R.drawable.text_component_tablet_portrait);
            }
        } else { // Phone
            if (landscape) {
                return res.getDrawable(R.drawable.text_component_phone_landscape);
            } else {
                return res.getDrawable(R.drawable.text_component_phone_portrait);
            }
        }
    }
    // END

    // region **** Event Listeners ****
    /**
     * Listens for screen orientation changes so that the placeholder can change image accordingly.
     *
     * @param event the orientation change event
     */
    @SuppressWarnings("unused")
    public void onEventMainThread(OrientationChangedEvent event) {
        ImageView placeholderImageView = placeholderView.findViewById(R.id.placeholder_imageview);
        // Once hidePlaceholder has removed the image view, orientation events are ignored.
        if (placeholderImageView == null) return;
        placeholderImageView.setImageDrawable(getPlaceholder());
    }
    // END
}
