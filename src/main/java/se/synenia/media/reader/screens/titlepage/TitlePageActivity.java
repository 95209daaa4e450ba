/*
 * Hosts a TitlePageFragment for the title id given in ARG_TITLE_PAGE and serves as its host for
 * app config, billing and authorization activities. onCreate stores the current app config in
 * PersistentData, which is fetched lazily from ActivityLifecycleIndependentDataCache. On a fresh
 * start and in onNewIntent it handles sign-in and sign-out redirect links. It then builds the
 * BillingManager around updateListener and adds the fragment if the container is empty. Billing
 * callbacks consume one-time products and open the issue recorded in
 * Preferences.getCurrentPurchase, then reset that record. Authorization activities are tracked by
 * request code so their results return to the authority that started them.
 */
package se.synenia.media.reader.screens.titlepage;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseArray;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import se.synenia.domain.model.AppConfig;
import se.synenia.domain.model.InAppProducts;
import se.synenia.domain.model.IssueIdentifier;
import se.synenia.media.reader.ApplicationVariantConfiguration;
import se.synenia.media.reader.activity.PersistentData;
import se.synenia.media.reader.activity.SyneniaReaderApplication;
import se.synenia.media.reader.database.IssueInfoCache;
import se.synenia.media.reader.dialog.AuthorizationHostActivity;
import se.synenia.media.reader.net.authorization.AuthorityBase;
import se.synenia.media.reader.net.authorization.AuthorityFactory;
import se.synenia.media.reader.service.issuedownloadservice.IssueDownloadService;
import se.synenia.media.reader.usermanager.UserManager;
import se.synenia.media.reader.utils.ActivityLifecycleIndependentDataCache;
import se.synenia.media.reader.utils.Preferences;
import se.synenia.media.reader.utils.SnackBarHelper;
import se.synenia.media.reader.utils.billing.BillingManager;
import se.synenia.media.reader.utils.billing.BillingModel;
import se.synenia.media.reader.utils.billing.BillingUpdatesListener;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import timber.log.Timber;

public final class TitlePageActivity extends AppCompatActivity implements TitlePageFragment.TitlePageFragmentHostActivity, AuthorizationHostActivity {

    @NotNull public static final Companion Companion = new Companion(null);
    /**
     * Intent extra key whose int value is the title id shown by the fragment.
     */
    @NotNull public static final String ARG_TITLE_PAGE = "ARG_TITLE_PAGE";

    public static final class Companion {
        private Companion() {}

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    // Supplies the cached PersistentData for this activity on first access.
    private final class PersistentDataProvider extends Lambda<PersistentData> implements Function0<PersistentData> {
        /**
         * The 0 passed to Lambda is the arity, matching Function0's no-argument invoke.
         */
        PersistentDataProvider() {
            super(0);
        }

        @Override
        public final PersistentData invoke() {
            TitlePageActivity activity = TitlePageActivity.this;
            return ActivityLifecycleIndependentDataCache.ensure(activity, activity.getClass(), PersistentData.class);
        }
    }

    /**
     * Maps each request code to the authority that started an activity; startAuthorityActivity
     * adds entries and onActivityResult removes them when it delivers a result.
     */
    private final SparseArray<AuthorityBase> authorityRequests = new SparseArray<>();
    /**
     * Remains null if the BillingManager constructor throws in onCreate; getBillingManager then
     * throws instead of returning null.
     */
    public BillingManager billingManager;
    /**
     * Only stored and returned here, for the fragment to set and read through the host interface.
     */
    @Nullable
    private IssueIdentifier issueIdentifierToOpen;
    /**
     * LazyKt.lazy runs PersistentDataProvider at most once, on the first getPersistentData call.
     */
    @NotNull
    private final Lazy persistentDataDelegate = LazyKt.lazy(new PersistentDataProvider());
    /**
     * Assigned in the constructor, so it already exists when onCreate hands it to BillingManager.
     */
    @NotNull
    private final BillingUpdatesListener updateListener;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(se.synenia.media.reader.R.layout.activity_title_page);
        // The purchase dialog and the billing callbacks read the app config last fetched.
        this.getPersistentData().setAppConfig(SyneniaReaderApplication.getAppConfig());
        // A sign-in redirect that finds no title page open starts one.
        if (savedInstanceState == null) {
            this.handleIntent(this.getIntent());
        }

        // A failing BillingManager constructor is logged rather than crashing the screen; later
        // purchase calls then fail in getBillingManager.
        try {
            this.setBillingManager(new BillingManager(this, this.updateListener));
        } catch (Exception e) {
            Timber.Forest.e(e);
        }

        // Without the extra no fragment is added, and the activity shows an empty container.
        if (this.getIntent().hasExtra(ARG_TITLE_PAGE)) {
            int titleId = this.getIntent().getIntExtra(ARG_TITLE_PAGE, 0);
            TitlePageFragment fragment = TitlePageFragment.Companion.newInstance(titleId);
            // After recreation the fragment manager already holds the earlier fragment, so adding
            // another would stack a duplicate over it.
            if (this.getSupportFragmentManager().findFragmentById(se.synenia.media.reader.R.id.fragment_container) == null) {
                FragmentManager fragmentManager = this.getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.add(se.synenia.media.reader.R.id.fragment_container, fragment);
                transaction.commit();
            }
        } else {
            Timber.Forest.d("TitlePageActivity must be provided with ARG_TITLE_PAGE");
        }

    }

    private final PersistentData getPersistentData() {
        Object value = this.persistentDataDelegate.getValue();
        // Throws if the cache handed back null, instead of returning null to callers.
        Intrinsics.checkNotNullExpressionValue(value, "<get-persistentData>(...)");
        return (PersistentData) value;
    }

    private final void handleIntent(Intent intent) {
        // The boolean from handleLogin is not used here.
        this.handleLogin(intent);
        return;
    }

    /**
     * Returns true for every VIEW intent, whether or not a message or action followed, and false
     * for any other action. Example: a link ending in "login" with code=abc and state=xyz calls
     * handleCodeFromRedirect("abc","xyz"); the same link without code shows login_failed_general.
     */
    private final boolean handleLogin(Intent intent) {
        if (Intrinsics.areEqual("android.intent.action.VIEW", intent.getAction())) {
            Uri uri = intent.getData();
            // A VIEW link with no data or no last path segment counts as handled, and nothing is
            // shown.
            if (uri == null) {
                return true;
            }
            String uriLastSegment = uri.getLastPathSegment();
            if (uriLastSegment == null) {
                return true;
            }
            int rid;
            if (Intrinsics.areEqual(uriLastSegment, "login")
                    || Intrinsics.areEqual(uriLastSegment, ApplicationVariantConfiguration.authRedirectLoginPathSuffix)) {
                String code = uri.getQueryParameter("code");
                String state = uri.getQueryParameter("state");
                // An empty code counts as missing and falls through to the failure message.
                if (code != null && code.length() != 0) {
                    AuthorityBase authority = AuthorityFactory.getAuthority();
                    // With no authority configured the code is dropped, but the link still counts
                    // as handled.
                    if (authority != null) {
                        authority.handleCodeFromRedirect(code, state);
                    }
                    return true;
                }
                rid = se.synenia.media.reader.base.R.string.login_failed_general;
            } else if (Intrinsics.areEqual(uriLastSegment, ApplicationVariantConfiguration.authRedirectLogoutPathSuffix)) {
                uri.getQueryParameter("state");
                // A logout redirect ends with the remote logout call and shows no message.
                UserManager.INSTANCE.logoutRemotely(true);
                return true;
            } else if (Intrinsics.areEqual(uriLastSegment, "logout_error")
                    || Intrinsics.areEqual(uriLastSegment, ApplicationVariantConfiguration.authRedirectLogoutErrorPathSuffix)) {
                rid = se.synenia.media.reader.base.R.string.logout_failed_general;
            } else {
                // Unrecognised last segments are ignored silently.
                return true;
            }

            // Reached only for a login link without a code or for a logout-error link.
            SnackBarHelper.showSnackBar(this.getString(rid));
            return true;
        }

        return false;
    }

    @Override
    @NotNull
    public AppConfig appConfig() {
        AppConfig appConfig = this.getPersistentData().getAppConfig();
        // Throws if PersistentData holds no config, e.g. when
        // SyneniaReaderApplication.getAppConfig returned null in onCreate.
        Intrinsics.checkNotNullExpressionValue(appConfig, "persistentData.appConfig");
        return appConfig;
    }

    @Override
    @NotNull
    public BillingManager getBillingManager() {
        BillingManager billingManager = this.billingManager;
        if (billingManager == null) {
            Intrinsics.throwUninitializedPropertyAccessException("billingManager");
            throw null;
        } else {
            return billingManager;
        }
    }

    @Override
    @Nullable
    public IssueIdentifier getIssueIdentifierToOpen() {
        return this.issueIdentifierToOpen;
    }

    @Override
    public void initiatePurchaseFlow(@NotNull String sku, @NotNull String billingType) {
        Intrinsics.checkNotNullParameter(sku, "sku");
        Intrinsics.checkNotNullParameter(billingType, "billingType");
        this.getBillingManager().initiatePurchaseFlow(sku, billingType);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Codes registered by startAuthorityActivity go to their authority and are removed first,
        // so a repeated result is not delivered twice; other codes go to super so fragments still
        // get theirs.
        AuthorityBase authority = this.authorityRequests.get(requestCode);
        if (authority == null) {
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            this.authorityRequests.remove(requestCode);
            authority.onResult(requestCode, resultCode, data);
        }

    }

    @Override
    public void onNewIntent(@NotNull Intent intent) {
        Intrinsics.checkNotNullParameter(intent, "intent");
        // setIntent is not called, so getIntent keeps returning the launching intent with its
        // ARG_TITLE_PAGE extra.
        this.handleIntent(intent);
        super.onNewIntent(intent);
        return;
    }

    @Override
    public void onResume() {
        super.onResume();
        SyneniaReaderApplication.setCurrentActivity(this);
    }

    @Override
    public void querySkuDetails(@NotNull String itemType, @NotNull List<String> skuList, @NotNull SkuDetailsResponseListener listener) {
        Intrinsics.checkNotNullParameter(itemType, "itemType");
        Intrinsics.checkNotNullParameter(skuList, "skuList");
        Intrinsics.checkNotNullParameter(listener, "listener");
        this.getBillingManager().querySkuDetailsAsync(itemType, skuList, listener);
    }

    public void setBillingManager(@NotNull BillingManager billingManager) {
        Intrinsics.checkNotNullParameter(billingManager, "<set-?>");
        this.billingManager = billingManager;
    }

    /**
     * This host keeps no dialog state, so the call has no effect.
     */
    @Override
    public void setDialogIsOpen(boolean isOpen) {
    }

    @Override
    public void setIssueIdentifierToOpen(@Nullable IssueIdentifier issueIdentifierToOpen) {
        this.issueIdentifierToOpen = issueIdentifierToOpen;
    }

    @Override
    public void startAuthorityActivity(@Nullable AuthorityBase authority, @Nullable Class<? extends Activity> activity, int requestCode, @Nullable Bundle args) {
        // A later request with the same code replaces the earlier authority.
        this.authorityRequests.put(requestCode, authority);
        Intent intent = new Intent(this, activity);
        // args replace all existing extras on the new intent.
        intent.replaceExtras(args);
        this.startActivityForResult(intent, requestCode);
    }

    public TitlePageActivity() {
        this.updateListener = new BillingUpdatesListener() {
            @Override
            public void onBillingClientSetupFinished() {
                Timber.Forest.d("FINISHED");
            }

            @Override
            public void onConsumeFinished(@NotNull String token, int responseCode) {
                Intrinsics.checkNotNullParameter(token, "token");
                // Refreshes purchases first, then opens the pending issue and resets the pending
                // purchase to an all-null BillingModel so it is not opened again.
                this.refreshPurchases();
                if (Preferences.getCurrentPurchase().getIssueIdentifier() != null) {
                    IssueDownloadService.forIssue(Preferences.getCurrentPurchase().getIssueIdentifier()).open();
                    Preferences.setCurrentPurchase(new BillingModel(null, null, null));
                }

            }

            @Override
            public void onPurchasesUpdated(@NotNull Purchase purchase) {
                Intrinsics.checkNotNullParameter(purchase, "purchase");
                AppConfig appConfig = TitlePageActivity.this.getPersistentData().getAppConfig();
                // Example: with products A of type "product" and B of another type, a purchase
                // whose first SKU is A is consumed, while one whose first SKU is B is only
                // recorded by its token.
                if (appConfig != null && appConfig.hasProducts()) {
                    Preferences.getCurrentPurchase().setPurchaseToken(purchase.getPurchaseToken());
                    List skuList = new ArrayList<>();

                    for (InAppProducts iap : TitlePageActivity.this.getPersistentData().getAppConfig().inAppProducts) {
                        if (Intrinsics.areEqual("product", iap.purchaseType)) {
                            String productName = iap.productName;
                            Intrinsics.checkNotNullExpressionValue(productName, "iap.productName");
                            skuList.add(productName);
                        }
                    }

                    // Only the first SKU is compared, and a purchase with no SKUs is never
                    // consumed.
                    if (!purchase.getSkus().isEmpty() && skuList.contains(purchase.getSkus().get(0))) {
                        this.consumePurchase(purchase);
                    }
                }

            }

            @Override
            public void onSubscriptionPurchased() {
                if (Preferences.getCurrentPurchase().getIssueIdentifier() != null) {
                    IssueIdentifier issueId = Preferences.getCurrentPurchase().getIssueIdentifier();
                    // The issue is marked purchased and committed before the download service
                    // opens it, and the pending purchase is cleared afterwards.
                    IssueInfoCache.getWriter(issueId).setPurchased(true).commit();
                    IssueDownloadService.forIssue(issueId).open();
                    Preferences.setCurrentPurchase(new BillingModel(null, null, null));
                }

            }

            public final void refreshPurchases() {
                // Queries only when the config lists products and the billing client's last
                // response code is 0, the Play Billing OK code.
                if (TitlePageActivity.this.getPersistentData().getAppConfig().hasProducts() && TitlePageActivity.this.getBillingManager().billingClientResponseCode == 0) {
                    TitlePageActivity.this.getBillingManager().queryPurchases(null);
                }

            }

            private final void consumePurchase(Purchase purchase) {
                TitlePageActivity.this.getBillingManager().consumeAsync(purchase.getPurchaseToken());
            }
        };
    }

}
