/*
 * Builds a full-screen dialog for one interstitial ad. Glide loads the image from the title's
 * media URL. Tapping the image opens the ad link in a view activity when the ad has one. The close
 * button dismisses the dialog, and each show sends the ad's id and name to analytics.
 */
package se.synenia.media.reader.replica;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import se.synenia.domain.model.InterstitialAd;
import se.synenia.media.reader.R;
import se.synenia.media.reader.net.GlideUtils;
import se.synenia.media.reader.reporting.Analytics;

/**
 * An interstitial ad over the reader, reported to analytics when shown: the ad's image, which
 * opens the ad's link when tapped, and a button that closes it.
 */
public class InterstitialAdDialog extends Dialog {
    public InterstitialAdDialog(Activity activity, int titleId, InterstitialAd ad) {
        super(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        setContentView(R.layout.dialog_interstitial_ad);
        ImageView image = findViewById(R.id.interstitial_ad_image);
        image.setContentDescription(ad.getName());
        Glide.with(activity).load(GlideUtils.getMediaThumbnailGlideUrl(titleId, ad.getMedia())).into(image);
        // Without a link URL the image gets no click listener, so tapping it does nothing.
        if (ad.getLinkUrl() != null) {
            image.setOnClickListener(v -> {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ad.getLinkUrl())));
                dismiss();
            });
        }
        findViewById(R.id.interstitial_ad_close).setOnClickListener(v -> dismiss());
        // The analytics event is sent from the show listener, so every call to show reports once,
        // while building the dialog reports nothing.
        setOnShowListener(dialog -> {
            Bundle bundle = new Bundle();
            bundle.putString("uid", ad.getId());
            bundle.putString("name", ad.getName());
            Analytics.sendInterstitialDisplayed(activity, bundle);
        });
    }
}
