/*
 * Shows a no-access notice whose header, message, button text and links come from localized custom
 * content, with resource strings as fallbacks. createView finds the views first and then calls
 * loadCustomContent to fill them; the setters write into those view fields, so they depend on that
 * order. The subscribe button dismisses the dialog by default, and is switched to open a
 * configured URL when there is one. The activation label gets text only when both an activation
 * URL and non-empty link text are configured.
 */
package se.synenia.media.reader.dialog;

import android.content.Intent;
import android.net.Uri;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.net.URL;
import java.util.Locale;

import se.synenia.media.reader.base.R;
import se.synenia.media.reader.base.ui.contract.Font;
import se.synenia.media.reader.base.ui.contract.FontWeight;
import se.synenia.media.reader.base.ui.dialog.ModalDialog;
import se.synenia.media.reader.utils.CustomContentCollectionUtil;

import androidx.lifecycle.viewmodel.CreationExtras;

public class SubscriptionModalDialog extends ModalDialog {
    private TextView titleLabel;
    private TextView messageLabel;
    private TextView activateLabel;
    private Button subscribeButton;

    public static SubscriptionModalDialog newInstance() {
        SubscriptionModalDialog message = new SubscriptionModalDialog();
        return message;
    }

    @Override
    public String getDialogTag() {
        return "SubscriptionModalDialog";
    }

    /**
     * Each text pairs a resource default with a custom-content key for the current locale; the
     * header, message and button text are set in that order.
     */
    private void loadCustomContent() {
        Locale locale = getResources().getConfiguration().locale;
        CustomContentCollectionUtil customContent = CustomContentCollectionUtil.INSTANCE;
        String titleText = getString(R.string.no_access);
        titleText = customContent.getString("text_needs_subscription_header", titleText, locale);
        setTitleHtml(titleText);
        String messageText = getString(R.string.no_active_subscription);
        messageText = customContent.getString("text_needs_subscription_lead", messageText, locale);
        setMessageHtml(messageText);
        String subscribeText = getString(R.string.subscription_action);
        subscribeText = customContent.getString("text_needs_subscription_button", subscribeText, locale);
        subscribeButton.setText(subscribeText);
        // A null URL keeps the dismiss behaviour and switches the button text to OK, replacing the
        // text set just above.
        setSubscribeButtonDestinationUrl(customContent.getUrl("external_link_needs_subscription", locale));
        URL activateUrl = customContent.getUrl("external_link_activate", locale);
        // This lookup has no fallback text, so it can return null; the check below covers that.
        String activateText = customContent.getString("text_activate_here", locale);
        String activateMessage = getString(R.string.already_have_subscription);
        activateMessage = customContent.getString("text_already_have_subscription", activateMessage, locale);
        // Builds the message, a line break and the link anchor, for example the "already have a
        // subscription" text followed by the anchor on a second line. Otherwise the label gets
        // null rather than the bare message.
        if ((activateUrl != null) && (activateText != null) && !activateText.isEmpty()) {
            StringBuilder activateLabelHtml = new StringBuilder();
            activateLabelHtml.append(activateMessage);
            activateLabelHtml.append("<br>");
            activateLabelHtml.append(wrapUrl(activateUrl, activateText));
            activateMessage = activateLabelHtml.toString();
        } else {
            activateMessage = null;
        }
        setActivateSubscriptionHtml(activateMessage);
    }

    /**
     * Hands the URL to any activity that can view it and dismisses the dialog once the intent is
     * sent.
     */
    private void openDestinationUrl(URL url, View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url.toString()));
        startActivity(intent);
        dismiss();
    }

    private void dismissOnClick(View view) {
        dismiss();
    }

    private void initializeActivateLabel(View dialog) {
        activateLabel = dialog.findViewById(se.synenia.media.reader.R.id.activate_suscription_label);
        activateLabel.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void initializeMessageLabel(View dialog) {
        messageLabel = dialog.findViewById(se.synenia.media.reader.R.id.message_label);
        messageLabel.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void initializeSubscribeButton(View dialog) {
        subscribeButton = dialog.findViewById(se.synenia.media.reader.R.id.subscribe_button);
        // Dismissing is the default action; setSubscribeButtonDestinationUrl may replace this
        // listener later.
        subscribeButton.setOnClickListener(this::dismissOnClick);
    }

    private void initializeTitleLabel(View dialog) {
        titleLabel = dialog.findViewById(se.synenia.media.reader.R.id.title_label);
        titleLabel.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container) {
        View dialog = inflater.inflate(se.synenia.media.reader.R.layout.dialog_subscription_notice, container, false);

        initializeTitleLabel(dialog);
        initializeMessageLabel(dialog);
        initializeActivateLabel(dialog);
        initializeSubscribeButton(dialog);

        // Must come after the initializers because it writes into the view fields they set.
        loadCustomContent();
        return dialog;
    }

    @Override
    public void setTextViewFontDefault(@NonNull View dialog) {
        super.setTextViewFontDefault(dialog);
        TextView textView = dialog.findViewById(se.synenia.media.reader.R.id.title_label);
        // Applied after the base defaults so that the title is bold.
        textView.setTypeface(Font.LATO.getTypeface(getContext(), FontWeight.BOLD));
    }

    public void setTitleHtml(@NonNull String html) {
        ModalDialog.setTextViewHtmlText(titleLabel, html);
    }

    public void setMessageHtml(@NonNull String html) {
        ModalDialog.setTextViewHtmlText(messageLabel, html);
    }

    public void setActivateSubscriptionHtml(@Nullable String html) {
        ModalDialog.setTextViewHtmlText(activateLabel, html);
    }

    public void setSubscribeButtonDestinationUrl(@Nullable URL url) {
        if (url != null) {
            // Replaces the default dismiss listener with one that opens the URL and then
            // dismisses.
            subscribeButton.setOnClickListener((
                View aView) -> { openDestinationUrl(url, aView);
            });
        } else {
            subscribeButton.setText(android.R.string.ok);
            // Default behavior is dismiss, the click listener is already set
        }
    }

    @NonNull
    @Override
    public CreationExtras getDefaultViewModelCreationExtras() {
        return CreationExtras.Empty.INSTANCE;
    }
}
