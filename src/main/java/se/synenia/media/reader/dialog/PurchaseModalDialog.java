/*
 * Builds the purchase dialog for one issue. It shows a header, the issue name, an optional login
 * prompt, instructions, a login button and the issue thumbnail, then asks the host activity for
 * store details of matching one-time products and subscriptions. Product ids come from the app
 * configuration, filtered by purchase type, active flag and the issue's title id. Each billing
 * callback posts button creation to the view, where the list is sorted and turned into buttons. A
 * tap saves the pending purchase, starts the store flow through the host and dismisses the dialog;
 * newInstance must set the issue, thumbnail and name before createView runs.
 */
package se.synenia.media.reader.dialog;

import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.android.billingclient.api.SkuDetails;
import com.bumptech.glide.Glide;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import se.synenia.domain.model.AppConfig;
import se.synenia.domain.model.InAppProducts;
import se.synenia.domain.model.IssueIdentifier;
import se.synenia.domain.model.Media;
import se.synenia.media.reader.R;
import se.synenia.media.reader.base.ui.contract.Font;
import se.synenia.media.reader.base.ui.contract.FontWeight;
import se.synenia.media.reader.base.ui.dialog.ModalDialog;
import se.synenia.media.reader.net.GlideUtils;
import se.synenia.media.reader.net.authorization.AuthorityFactory;
import se.synenia.media.reader.usermanager.UserManager;
import se.synenia.media.reader.utils.CustomContentCollectionUtil;
import se.synenia.media.reader.utils.Preferences;
import se.synenia.media.reader.utils.billing.BillingModel;
import se.synenia.media.reader.utils.billing.ProductUtils;

import com.android.billingclient.api.BillingResult;
import androidx.lifecycle.viewmodel.CreationExtras;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.load.model.GlideUrl;

public class PurchaseModalDialog extends ModalDialog {
    private static final String TAG = PurchaseModalDialog.class.getSimpleName();
    /**
     * Shared login state, read to decide whether the login button appears and which button style
     * subscriptions use.
     */
    private final UserManager userManager = UserManager.INSTANCE;

    private Media thumbnail;
    private IssueIdentifier issueIdentifier;
    private String name;

    private TextView messageLabel = null;
    private TextView loginLabel = null;

    /**
     * Optional callback passed on to login; when it is null the plain login overload is used.
     */
    private Runnable onLoggedIn = null;

    /**
     * Casts the host on every call, so it throws ClassCastException if the host is not an
     * AuthorizationHostActivity and NullPointerException if the fragment is detached.
     */
    private AppConfig appConfig() {
        AuthorizationHostActivity activity = (AuthorizationHostActivity)getActivity();
        return activity.appConfig();
    }

    private void initializeBuyButton(View parent, AuthorizationHostActivity activity) {
        ArrayList<String> skuList = new ArrayList<>();
        AppConfig appConfig = appConfig();

        // A product is queried only if its purchaseType is exactly "product", it is active and its
        // titleIds contain this issue's title id. The query is sent even when no product matches.
        for (InAppProducts product : appConfig.inAppProducts) {
            if ("product".equals(product.purchaseType) && product.active) {
                if (product.titleIds.contains(issueIdentifier.getTitleId())) {
                    skuList.add(product.productName);
                }
            }
        }

        // The store answer goes to postBuyButtons, which defers building the buttons to the view's
        // queue.
        activity.querySkuDetails("inapp", skuList,
                (result, skuDetails) -> postBuyButtons(parent, activity, result, skuDetails));
    }

    private void initializeInstructionsLabel(View parent) {
        TextView textView = parent.findViewById(R.id.instructions_label);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        if (getContext() != null) {
            textView.setTypeface(Font.LATO.getTypeface(getContext(), FontWeight.REGULAR));
        }
        // The locale selects the custom-content entry, and the resource string is passed as the
        // fallback text.
        Locale locale = getResources().getConfiguration().locale;
        CustomContentCollectionUtil customContent = CustomContentCollectionUtil.INSTANCE;
        String textInAppProductsLead = getString(se.synenia.media.reader.base.R.string.purchase_description);
        textInAppProductsLead = customContent.getString("text_in_app_products_lead", textInAppProductsLead, locale);
        setTextViewHtmlText(textView, textInAppProductsLead);
    }

    private void initializeLoginLabel(View parent) {
        loginLabel = parent.findViewById(R.id.login_label);
        loginLabel.setMovementMethod(LinkMovementMethod.getInstance());
        Locale locale = getResources().getConfiguration().locale;
        CustomContentCollectionUtil customContent = CustomContentCollectionUtil.INSTANCE;
        URL customUrl = customContent.getUrl("external_link_log_in", locale);
        // Without a login URL configured for this locale, the whole label is hidden rather than
        // showing the prompt without a link.
        if (customUrl != null) {
            String linkText = getString(se.synenia.media.reader.base.R.string.login);
            String loginLinkCode = wrapUrl(customUrl, linkText);
            String defaultText = getString(se.synenia.media.reader.base.R.string.purchase_already_have_account);
            String text = customContent.getString("text_purchase_login_prompt", defaultText, locale);
            // Joins the prompt, a space and the anchor HTML from wrapUrl into one HTML string,
            // which is then rendered into the label.
            StringBuilder sb = new StringBuilder();
            sb.append(text);
            sb.append(" ");
            sb.append(loginLinkCode);
            text = sb.toString();
            setTextViewHtmlText(loginLabel, text);
        } else {
            loginLabel.setVisibility(View.GONE);
        }
    }

    // Orders by price text, descending
    private static int compareByPrice(SkuDetails item1, SkuDetails item2) {
        // Sorts descending by the price text. This is String.compareTo, compared character by
        // character.
        return item2.getPrice().compareTo(item1.getPrice());
    }

    /**
     * Sorts the callback's list in place. Each inflate call appends one button to the holder, so
     * getChildAt(index) finds the button just added only if the holder starts empty and the
     * inflated layout's root is a Button.
     */
    private void addBuyButtons(List<SkuDetails> skuList, View parent, AuthorizationHostActivity activity) {
        Collections.sort(skuList, PurchaseModalDialog::compareByPrice);
        ViewGroup groupHolder = parent.findViewById(R.id.purchase_consumable_holder);
        for (int index = 0; index < skuList.size(); index++) {
            SkuDetails sku = skuList.get(index);
            String price = sku.getPrice();
            getLayoutInflater().inflate(R.layout.modal_button_secondary, groupHolder);
            Button button = (Button)groupHolder.getChildAt(index);
            // The buy_with_price resource is a format string. For example, a template with one %s
            // and the price text gives the button label with that price in it.
            String buyWithPrice = getString(se.synenia.media.reader.base.R.string.buy_with_price);
            // The format string receives one argument, the price text.
            buyWithPrice = String.format(buyWithPrice, price);
            button.setText(buyWithPrice);
            button.setOnClickListener(v -> {
                // Saves the purchase context (the SKU type and this issue) in Preferences before
                // the store flow starts with the SKU id, then closes the dialog.
                String orderId = sku.getType();
                BillingModel billingModel = new BillingModel(null, orderId, issueIdentifier);
                Preferences.setCurrentPurchase(billingModel);
                activity.initiatePurchaseFlow(sku.getSku(), "inapp");
                dismiss();
            });
        }
    }

    /**
     * View.post runs addBuyButtons on the UI thread after work already queued, whatever thread
     * delivered the billing callback, so views are only touched from the UI thread.
     */
    private void postBuyButtons(View parent,
                                AuthorizationHostActivity activity,
                                BillingResult callback,
                                List<SkuDetails> skuList) {
        // This goes at the end of the view's event lane
        parent.post(() -> addBuyButtons(skuList, parent, activity));
    }

    /**
     * Shows the name given to newInstance. setMessage writes into messageLabel, so it only works
     * after this has run.
     */
    private void initializeMessageLabel(View parent) {
        messageLabel = parent.findViewById(R.id.message_label);
        if (getContext() != null) {
            messageLabel.setTypeface(Font.LATO.getTypeface(getContext(), FontWeight.REGULAR));
        }
        messageLabel.setMovementMethod(LinkMovementMethod.getInstance());
        setMessage(name);
    }

    private void initializeTitleLabel(View parent) {
        TextView textView = parent.findViewById(R.id.title_label);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        if (getContext() != null) {
            textView.setTypeface(Font.LATO.getTypeface(getContext(), FontWeight.REGULAR));
        }

        Locale locale = getResources().getConfiguration().locale;
        CustomContentCollectionUtil customContent = CustomContentCollectionUtil.INSTANCE;
        // The header defaults to the purchase resource string and can be replaced by the localized
        // custom header.
        String textInAppProductsLead = getString(se.synenia.media.reader.base.R.string.purchase);
        textInAppProductsLead = customContent.getString("text_in_app_products_header", textInAppProductsLead, locale);
        setTextViewHtmlText(textView, textInAppProductsLead);
    }

    private void initializeLoginButton(View parent) {
        Button loginButton = parent.findViewById(R.id.login_button);
        // When the fragment is detached, the button keeps the visibility from the layout and has
        // no click handler.
        if (getActivity() == null) {
            return;
        }

        // The button is shown only for apps with login when no user is logged in; otherwise it
        // keeps the visibility from the layout.
        if (appConfig().appHasLogin && !userManager.isLoggedIn()) {
            loginButton.setVisibility(View.VISIBLE);
            loginButton.setOnClickListener(this::onLoginClicked);
        }
    }

    /**
     * Chooses the login overload by whether a callback was given, and dismisses the dialog in both
     * cases.
     */
    private void onLoginClicked(View v) {
        if (onLoggedIn == null) {
            AuthorityFactory.getAuthority().login();
        } else {
            AuthorityFactory.getAuthority().login(onLoggedIn);
        }
        dismiss();
    }

    // Orders by period unit, then by period count
    private static int compareSubscriptions(SkuDetails item1, SkuDetails item2) {
        // Reads one character as the count and the next as the unit. The period must have at least
        // three characters with a digit at index 1, or parsing throws. Example: '3' and 'M' at
        // indices 1 and 2 give count 3, unit "M".
        int number1 = Integer.parseInt(item1.getSubscriptionPeriod().substring(1, 2));
        int number2 = Integer.parseInt(item2.getSubscriptionPeriod().substring(1, 2));
        String period1 = item1.getSubscriptionPeriod().substring(2, 3);
        String period2 = item2.getSubscriptionPeriod().substring(2, 3);

        // Units that come earlier in ProductUtils.sortedPeriods sort first. A unit that is not in
        // the list gets index -1 and sorts before all listed units. Equal units fall back to the
        // count, so count 1 comes before count 3.
        if (ProductUtils.sortedPeriods.indexOf(period1) < ProductUtils.sortedPeriods.indexOf(period2)) {
            return -1;
        } else if (ProductUtils.sortedPeriods.indexOf(period1) > ProductUtils.sortedPeriods.indexOf(period2)) {
            return 1;
        } else {
            return Integer.compare(number1, number2);
        }
    }

    /**
     * Same flow as the one-time buy buttons, but the purchase is launched with the "subs" type.
     */
    private void startSubscriptionPurchase(SkuDetails subscriptionDetails, AuthorizationHostActivity activity, View button) {
        String orderId = subscriptionDetails.getType();
        BillingModel billingModel = new BillingModel(null, orderId, issueIdentifier);
        Preferences.setCurrentPurchase(billingModel);
        activity.initiatePurchaseFlow(subscriptionDetails.getSku(), "subs");
        dismiss();
    }

    private void addSubscriptionButtons(List<SkuDetails> skuList, View parent, AuthorizationHostActivity activity) {
        // After sorting, subscriptions run from the earliest unit in sortedPeriods, with the
        // smaller count first within one unit.
        Collections.sort(skuList, PurchaseModalDialog::compareSubscriptions);

        for (int index = 0; index < skuList.size(); index++) {
            SkuDetails subscription = skuList.get(index);
            // Reads the count and unit from the same positions as compareSubscriptions, so the
            // same length and digit rules apply.
            int numberPart = Integer.parseInt(subscription.getSubscriptionPeriod().substring(1, 2));
            String readablePeriod = ProductUtils.getReadablePeriod(getContext(), subscription.getSubscriptionPeriod().charAt(2), numberPart);
            ViewGroup groupHolder = parent.findViewById(R.id.purchase_subscription_holder);
            // A logged-in user gets the primary button style and everyone else the secondary
            // style. The button is again found by index, so the holder must start empty.
            if (userManager.isLoggedIn()) {
                getLayoutInflater().inflate(R.layout.modal_button_primary, groupHolder);
            } else {
                getLayoutInflater().inflate(R.layout.modal_button_secondary, groupHolder);
            }
            Button button = (Button)groupHolder.getChildAt(index);
            String subscribeWithPeriod = getString(se.synenia.media.reader.base.R.string.subscribe_with_period);
            // The format string takes the readable period first, then the price text.
            subscribeWithPeriod = String.format(subscribeWithPeriod, readablePeriod, subscription.getPrice());
            button.setText(subscribeWithPeriod);
            button.setOnClickListener(v -> startSubscriptionPurchase(subscription, activity, v));
        }
    }

    private void postSubscriptionButtons(View parent,
                                         AuthorizationHostActivity activity,
                                         BillingResult callback,
                                         List<SkuDetails> skuDetails) {
        // This goes at the end of the view's event lane
        parent.post(() -> addSubscriptionButtons(skuDetails, parent, activity));
    }

    /**
     * Mirrors initializeBuyButton, but selects products whose purchaseType is "subscription" and
     * queries the "subs" type.
     */
    private void initializeSubscriptionButtons(View parent, AuthorizationHostActivity activity) {
        ArrayList<String> skuList = new ArrayList<>();
        AppConfig appConfig = appConfig();

        for (InAppProducts product : appConfig.inAppProducts) {
            if ("subscription".equals(product.purchaseType) && product.active) {
                if (product.titleIds.contains(issueIdentifier.getTitleId())) {
                    skuList.add(product.productName);
                }
            }
        }

        activity.querySkuDetails("subs", skuList,
                (result, skuDetails) -> postSubscriptionButtons(parent, activity, result, skuDetails));
    }

    /**
     * Skipped when the fragment is detached. Glide shows the placeholder drawable until the
     * thumbnail URL, built from the title id and the media, has loaded.
     */
    private void loadIssueThumbnail(View parent) {
        if (getActivity() == null) {
            return;
        }
        GlideUrl glideUrl = GlideUtils.getMediaThumbnailGlideUrl(issueIdentifier.getTitleId(), thumbnail);
        FragmentActivity activity = getActivity();
        Glide.with(activity)
             .load(glideUrl)
             .apply(new RequestOptions().placeholder(R.drawable.placeholder_issue))
             .into((ImageView)parent.findViewById(R.id.thumbnail_image));
    }

    /**
     * The only place the issue, thumbnail, name and login callback are set; createView and the
     * click handlers read these fields.
     */
    public static PurchaseModalDialog newInstance(IssueIdentifier issue, Media thumbnail, String name,
                                                  Runnable onLoggedIn) {
        PurchaseModalDialog dialog = new PurchaseModalDialog();
        dialog.issueIdentifier = issue;
        dialog.thumbnail = thumbnail;
        dialog.name = name;
        dialog.onLoggedIn = onLoggedIn;
        return dialog;
    }

    @Override
    public String getDialogTag() {
        return TAG;
    }

    @Override
    public void setTextViewFontDefault(@NonNull View dialog) {
        super.setTextViewFontDefault(dialog);
        TextView textView = dialog.findViewById(R.id.title_label);
        if (getContext() != null) {
            textView.setTypeface(Font.LATO.getTypeface(getContext(), FontWeight.BOLD));
        }
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container) {
        // The labels, login button and thumbnail need only the inflated view. The store queries
        // come last and need the host cast.
        View dialog = inflater.inflate(R.layout.dialog_purchase, container, false);

        initializeTitleLabel(dialog);
        initializeMessageLabel(dialog);
        initializeLoginLabel(dialog);
        initializeInstructionsLabel(dialog);
        initializeLoginButton(dialog);
        loadIssueThumbnail(dialog);

        // A host of the wrong type turns into an IllegalStateException here. appConfig() is
        // already cast inside initializeLoginButton, so that call can fail earlier.
        try {
            AuthorizationHostActivity activity = (AuthorizationHostActivity)getActivity();
            initializeBuyButton(dialog, activity);
            initializeSubscriptionButtons(dialog, activity);
        } catch (ClassCastException exception) {
            exception.printStackTrace();
            throw new IllegalStateException(
                "PurchaseModalDialog might be only displayed in Activities implementing " +
                "PurchaseDialogHostActivity");
        }

        return dialog;
    }

    @Override
    public void dismiss() {
        // Clears the host's open flag before the base dismissal. The buy, subscribe and login
        // handlers all go through this method.
        if (getActivity() instanceof AuthorizationHostActivity) {
            ((AuthorizationHostActivity)getActivity()).setDialogIsOpen(false);
        }
        super.dismiss();
    }

    /**
     * Requires initializeMessageLabel to have run; before that, messageLabel is null.
     */
    public void setMessage(@NonNull String text) {
        messageLabel.setText(text);
    }

    @NonNull
    @Override
    public CreationExtras getDefaultViewModelCreationExtras() {
        return CreationExtras.Empty.INSTANCE;
    }
}
