/*
 * Binds the settings screen, which mixes plain widgets with rows that share the settings row
 * layout. The plain widgets cover login, purchases, notifications, downloads, cache, error copying
 * and the version. Each row is wrapped in SettingsRowBinding through row, so every row exposes the
 * same text, status and arrow fields. All lookups happen once in the constructor, so the fields
 * reflect the tree as inflated and are never refreshed.
 */
package se.synenia.media.reader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import se.synenia.media.reader.R;

/**
 * View binding of layout/fragment_settings.
 */
public final class FragmentSettingsBinding {
    private final LinearLayout rootView;
    public final View settingsTopBar;
    public final LinearLayout loginButton;
    public final TextView loginText;
    public final TextView userNameText;
    public final TextView restorePurchasesButton;
    public final Switch notificationSwitch;
    public final View holderTts;
    /**
     * Each SettingsRowBinding field wraps the root of one included row, found by that row's id.
     * The row's text, status and arrow are then looked up under that root only. Rows can therefore
     * reuse the same child ids without finding each other's children.
     */
    public final SettingsRowBinding voiceButton;
    public final SettingsRowBinding automaticDownloadButton;
    public final SettingsRowBinding automaticDeleteButton;
    public final TextView downloadsText;
    public final View deleteDownloadsButton;
    public final TextView deleteDownloadsText;
    public final TextView cacheSizeText;
    public final SettingsRowBinding showInstructionsButton;
    public final SettingsRowBinding rateAppButton;
    public final SettingsRowBinding policyButton;
    public final SettingsRowBinding cmpSettingsButton;
    public final SettingsRowBinding licencesButton;
    public final TextView copyErrorButton;
    public final TextView versionText;

    private FragmentSettingsBinding(LinearLayout rootView) {
        this.rootView = rootView;
        settingsTopBar = rootView.findViewById(R.id.settings_top_bar);
        loginButton = rootView.findViewById(R.id.login_button);
        loginText = rootView.findViewById(R.id.login_text);
        userNameText = rootView.findViewById(R.id.user_name_text);
        restorePurchasesButton = rootView.findViewById(R.id.restore_purchases_button);
        notificationSwitch = rootView.findViewById(R.id.notification_switch);
        holderTts = rootView.findViewById(R.id.holder_tts);
        voiceButton = row(R.id.voice_button);
        automaticDownloadButton = row(R.id.automatic_download_button);
        automaticDeleteButton = row(R.id.automatic_delete_button);
        downloadsText = rootView.findViewById(R.id.downloads_text);
        deleteDownloadsButton = rootView.findViewById(R.id.delete_downloads_button);
        deleteDownloadsText = rootView.findViewById(R.id.delete_downloads_text);
        cacheSizeText = rootView.findViewById(R.id.cache_size_text);
        showInstructionsButton = row(R.id.show_instructions_button);
        rateAppButton = row(R.id.rate_app_button);
        policyButton = row(R.id.policy_button);
        cmpSettingsButton = row(R.id.cmp_settings_button);
        licencesButton = row(R.id.licences_button);
        copyErrorButton = rootView.findViewById(R.id.copy_error_button);
        versionText = rootView.findViewById(R.id.version_text);
    }

    /**
     * Depends on rootView already being set, which the constructor does before any row call. A
     * missing id passes null to SettingsRowBinding.bind, whose constructor then throws
     * NullPointerException.
     */
    private SettingsRowBinding row(int id) {
        return SettingsRowBinding.bind(rootView.findViewById(id));
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Inflated with no parent, so the root's layout attributes from the XML are dropped. The
     * container the root is later added to supplies default layout parameters instead.
     */
    public static FragmentSettingsBinding inflate(LayoutInflater inflater) {
        return new FragmentSettingsBinding((LinearLayout) inflater.inflate(R.layout.fragment_settings, null, false));
    }
}
