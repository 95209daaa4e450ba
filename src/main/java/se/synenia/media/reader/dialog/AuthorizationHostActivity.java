package se.synenia.media.reader.dialog;

import android.app.Activity;
import android.os.Bundle;

import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.List;

import se.synenia.domain.model.AppConfig;
import se.synenia.media.reader.net.authorization.AuthorityBase;

/**
 * An activity that can host the purchase dialog: it has the app configuration, sells through its
 * billing and starts the activities of a login module.
 */
public interface AuthorizationHostActivity {
    AppConfig appConfig();

    void querySkuDetails(String itemType, List<String> skuList, SkuDetailsResponseListener listener);

    void initiatePurchaseFlow(String sku, String billingType);

    void setDialogIsOpen(boolean isOpen);

    /**
     * Starts the activity for a result that goes to the authority's onResult.
     */
    void startAuthorityActivity(AuthorityBase authority, Class<? extends Activity> activity, int requestCode, Bundle args);
}
