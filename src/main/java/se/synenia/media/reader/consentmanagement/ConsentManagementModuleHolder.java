package se.synenia.media.reader.consentmanagement;

import android.app.Activity;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.BehaviorSubject;
import io.reactivex.rxjava3.subjects.Subject;
import se.synenia.domain.consentmanagement.Cmp;
import se.synenia.domain.model.AppConfigResult;
import se.synenia.media.reader.activity.SyneniaReaderApplication;
import se.synenia.media.reader.consentmanagement.ConsentManagementModule.CmpModuleStatus;
import se.synenia.storage.model.appconfig.CmpStorageModel;

/**
 * Holds the consent module for the CMP of the latest app config (none when it names no CMP) and
 * streams its status. Without a module every feature counts as consented.
 */
public final class ConsentManagementModuleHolder {

    private static final Subject<CmpModuleStatus> statuses = BehaviorSubject.<CmpModuleStatus>create().toSerialized();
    private static volatile ConsentManagementModule module;

    private ConsentManagementModuleHolder() {
    }

    /**
     * A failed config fetch keeps the current module.
     */
    public static void updateCmpModule(AppConfigResult result) {
        if (!(result instanceof AppConfigResult.Success)) return;
        CmpStorageModel cmp = ((AppConfigResult.Success) result).getAppConfig().cmp;
        module = cmp == null ? null : new ConsentManagementModule(SyneniaReaderApplication.getContext(), cmp, statuses);
        statuses.onNext(cmp == null ? CmpModuleStatus.DISABLED : CmpModuleStatus.READY);
    }

    /**
     * The latest status (none before the first app config), then each change.
     */
    public static Observable<CmpModuleStatus> subscribeForConsentModuleStatusChanges() {
        return statuses.hide();
    }

    public static boolean isCmpEnabled() {
        return module != null;
    }

    public static boolean shouldDisplayConsentIntroDialog() {
        ConsentManagementModule current = module;
        return current != null && current.shouldDisplayConsentIntroDialog();
    }

    public static boolean hasConsentForFeature(Cmp.Feature feature) {
        ConsentManagementModule current = module;
        return current == null || current.hasConsentForFeature(feature);
    }

    public static void displayCmpSettingsDialog(Activity activity) {
        ConsentManagementModule current = module;
        if (current != null) current.displayCmpSettingsDialog(activity);
    }
}
