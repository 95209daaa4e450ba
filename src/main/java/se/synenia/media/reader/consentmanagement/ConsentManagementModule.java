package se.synenia.media.reader.consentmanagement;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.LinkedHashSet;
import java.util.Set;

import io.reactivex.rxjava3.core.Observer;
import se.synenia.domain.consentmanagement.Cmp;
import se.synenia.storage.model.appconfig.CmpStorageModel;
import se.synenia.storage.model.appconfig.FeatureByPurpose;

/**
 * Stand-in for the consent platform SDK (Didomi), which can't be had here: keeps the user's consent
 * per feature of the app config's CMP in local preferences, asks for it in a plain list dialog and
 * reports changes.
 */
public final class ConsentManagementModule {

    public enum CmpModuleStatus {
        /** The app config names no CMP, so no consent is asked for. */
        DISABLED,
        /** The module was set up from the app config. */
        READY,
        /** The user saved new consents. */
        CONSENTS_CHANGED
    }

    private static final String KEY_VERSION_HASH = "version_hash";

    private final CmpStorageModel cmp;
    private final SharedPreferences consents;
    private final Observer<CmpModuleStatus> statusObserver;

    ConsentManagementModule(Context context, CmpStorageModel cmp, Observer<CmpModuleStatus> statusObserver) {
        this.cmp = cmp;
        this.consents = context.getSharedPreferences("consents", Context.MODE_PRIVATE);
        this.statusObserver = statusObserver;
    }

    /**
     * Necessary features need no consent; any other needs the user's.
     */
    boolean hasConsentForFeature(Cmp.Feature feature) {
        return cmp.getFeatureByPurpose().getNecessary().contains(feature.getId())
                || consents.getBoolean(feature.getId(), false);
    }

    /**
     * Until the user has answered for the CMP version of the app config.
     */
    boolean shouldDisplayConsentIntroDialog() {
        return !cmp.getVersionHash().equals(consents.getString(KEY_VERSION_HASH, null));
    }

    /**
     * Lists the features of the optional purposes, checked where consent is given; OK saves them.
     */
    void displayCmpSettingsDialog(Activity activity) {
        FeatureByPurpose purposes = cmp.getFeatureByPurpose();
        Set<String> optional = new LinkedHashSet<>(purposes.getFunctional());
        optional.addAll(purposes.getAnalytical());
        optional.addAll(purposes.getMarketing());
        String[] features = optional.toArray(new String[0]);
        boolean[] given = new boolean[features.length];
        for (int i = 0; i < features.length; i++) {
            given[i] = consents.getBoolean(features[i], false);
        }
        new AlertDialog.Builder(activity)
                .setMultiChoiceItems(features, given, (dialog, which, checked) -> given[which] = checked)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> saveConsents(features, given))
                .show();
    }

    private void saveConsents(String[] features, boolean[] given) {
        SharedPreferences.Editor editor = consents.edit().putString(KEY_VERSION_HASH, cmp.getVersionHash());
        for (int i = 0; i < features.length; i++) {
            editor.putBoolean(features[i], given[i]);
        }
        editor.apply();
        statusObserver.onNext(CmpModuleStatus.CONSENTS_CHANGED);
    }
}
