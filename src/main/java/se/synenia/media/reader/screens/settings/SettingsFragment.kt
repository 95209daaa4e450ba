/*
 * Builds and drives the settings screen of the reader app. Each row's setup runs once after the
 * view is created. Live values such as cache size, automatic download and delete status, the
 * selected speech voice and consent-management visibility are refreshed on each resume. Slow work
 * (measuring storage, deleting downloads, requesting a support code) runs through
 * Dispatch.async.bg, and results come back to views through Dispatch.async.main. Rx subscriptions
 * for voice changes and consent status are tied to the resume/pause window. The onEventMainThread
 * handlers keep the login row and notification switch in step with outside changes.
 */
package se.synenia.media.reader.screens.settings

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat

import autodispose2.AutoDispose
import autodispose2.androidx.lifecycle.AndroidLifecycleScopeProvider

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.internal.functions.Functions

import com.bumptech.glide.Glide

import java.util.HashMap

import se.synenia.media.reader.ApplicationVariantConfiguration
import se.synenia.media.reader.Config
import se.synenia.media.reader.FlavorConfigHolder
import se.synenia.media.reader.activity.StartPageActivity
import se.synenia.media.reader.activity.SyneniaReaderApplication
import se.synenia.media.reader.automaticdownloadmanager.AutomaticDownloadManager
import se.synenia.media.reader.automaticdownloadmanager.AutomaticDownloadManagerImpl
import se.synenia.media.reader.automaticdownloadmanager.storage.AutomaticDownloadPreferenceStorage
import se.synenia.media.reader.base.R
import se.synenia.media.reader.base.ui.contract.Font
import se.synenia.media.reader.base.ui.contract.FontWeight
import se.synenia.media.reader.consentmanagement.ConsentManagementModuleHolder
import se.synenia.media.reader.database.IssueInfoCache
import se.synenia.media.reader.database.TitleCache
import se.synenia.media.reader.databinding.FragmentSettingsBinding
import se.synenia.media.reader.event.NotificationStatusChangedEvent
import se.synenia.media.reader.event.UserInfoUpdatedEvent
import se.synenia.media.reader.event.UserTokenUpdatedEvent
import se.synenia.media.reader.fragment.BaseFragment
import se.synenia.media.reader.issuemanager.PrenlyIssueManager
import se.synenia.media.reader.model.DisplayMode
import se.synenia.media.reader.net.authorization.AuthorityFactory
import se.synenia.media.reader.pushmessages.PushDispatcherInstanceHolder
import se.synenia.media.reader.screens.settings.automaticdelete.AutomaticDeleteActivity
import se.synenia.media.reader.screens.settings.automaticdownload.AutomaticDownloadsActivity
import se.synenia.media.reader.screens.settings.licenses.LicensesActivity
import se.synenia.media.reader.screens.voiceselect.VoiceSelectActivity
import se.synenia.media.reader.thread.Dispatch
import se.synenia.media.reader.ttsmanager.TtsConfig
import se.synenia.media.reader.usermanager.UserManager
import se.synenia.media.reader.utils.DebugUtil
import se.synenia.media.reader.utils.DeviceUtils
import se.synenia.media.reader.utils.IssueInfoUtil
import se.synenia.media.reader.utils.Preferences
import se.synenia.media.reader.utils.RepositoryFactory
import se.synenia.media.reader.utils.SnackBarHelper
import se.synenia.media.reader.utils.StorageUtils
import se.synenia.media.reader.utils.ViewUtils
import se.synenia.tts.Voice

import timber.log.Timber

import unnamed.TtsManager

/**
 * Fragment hosted by StartPageActivity. It reads app state from Preferences, UserManager and the
 * various holders, and opens further settings activities, dialogs or browser/store intents in
 * response to taps.
 */
class SettingsFragment : BaseFragment() {

    /**
     * Lazy, so Font.LATO is resolved on first use. That first use happens inside the setup
     * methods, after the fragment is attached and context is non-null.
     */
    private val latoRegular: Typeface by lazy { Font.LATO.getTypeface(context, FontWeight.REGULAR) }
    private val latoBold: Typeface by lazy { Font.LATO.getTypeface(context, FontWeight.BOLD) }

    /**
     * Created with the fragment and queried only by toggleAutomaticDownloadsStatus to decide
     * whether the row reads on or off.
     */
    private val automaticDownloadManager: AutomaticDownloadManager =
            AutomaticDownloadManagerImpl(AutomaticDownloadPreferenceStorage())

    /**
     * Assigned in onCreateView; every setup and refresh method reads it, so none may run before
     * the view is created.
     */
    lateinit var binding: FragmentSettingsBinding
    /**
     * Holds the current-voice subscription started in each onResume, so onPause or onDestroy can
     * cancel it and the next resume starts a fresh one.
     */
    private var ttsDisposable: Disposable? = null

    /**
     * Scope bound to this fragment's lifecycle. Under AutoDispose's default mapping, a
     * subscription made during onResume is disposed at the matching onPause.
     */
    private var scope: AndroidLifecycleScopeProvider = AndroidLifecycleScopeProvider.from(this)

    /**
     * Inflates without the container and without attaching; the fragment manager adds the returned
     * root itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentSettingsBinding.inflate(LayoutInflater.from(context))
        return binding.root
    }

    /**
     * Refreshes everything another screen may have changed while this one was hidden. Examples are
     * the automatic download and delete settings opened from here and the cache size after
     * downloads.
     */
    @SuppressLint("AutoDispose")
    override fun onResume() {
        super.onResume()

        setupDownloadState()
        toggleAutomaticDownloadsStatus()
        toggleAutomaticDeleteStatus()
        // The stream pushes the current voice and later changes; observing on the main thread is
        // required because updateTtsVoice writes to a view. Errors go to the Rx missing-handler
        // path, and completion does nothing.
        ttsDisposable = TtsManager.getInstance().currentVoices
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ voiceEvent: TtsManager.CurrentVoice ->
                    updateTtsVoice(voiceEvent.voice)
                }, Functions.ON_ERROR_MISSING, Functions.EMPTY_ACTION)

        // Re-subscribed on every resume; the AutoDispose scope ends it at pause, so only one
        // consent subscription is live at a time.
        subscribeForCmpStatusChanges()
    }

    /**
     * Disposal is guarded by isDisposed, so a subscription already cancelled in onPause is not
     * touched twice.
     */
    override fun onDestroy() {
        super.onDestroy()
        ttsDisposable?.let {
            if (!it.isDisposed) {
                it.dispose()
                ttsDisposable = null
            }
        }
    }

    /**
     * Stops voice updates while the screen is not visible; onResume subscribes again.
     */
    override fun onPause() {
        super.onPause()
        ttsDisposable?.let {
            if (!it.isDisposed) {
                it.dispose()
                ttsDisposable = null
            }
        }
    }

    /**
     * Each row is configured once here; rows whose value can change while away are refreshed again
     * in onResume.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.settingsTopBar.setBackgroundColor(Preferences.getTopbarColor())
        // The host must be a StartPageActivity or absent; any other activity type throws
        // ClassCastException on this cast. A null host hides login and disables restore purchases.
        val activity = activity as StartPageActivity?
        setupLoginButton(activity)
        setupLoginState()
        setupHeaderTexts()
        setupRestorePurchasesButton(activity)
        setupNotificationSwitch()
        setupTts()
        setupAutoDownloadButton()
        setupAutoDeleteButton()
        setupClearCacheButton()
        setupDownloadState()
        setupInstructionsButton()
        setupRateAppButton()
        setupPolicyButton()
        setupCmpButton()
        setupLicensesButton()
        setupErrorCodeButton()
        setupVersionLabel()
    }

    private fun setupLoginButton(activity: StartPageActivity?) {
        // Login is hidden when there is no host activity, no app configuration yet, or one with no login.
        if (activity == null || activity.getPersistentData().appConfig?.appHasLogin != true) {
            binding.loginButton.setVisibility(View.GONE)
        } else {
            binding.loginText.setTypeface(latoRegular)
            binding.userNameText.setTypeface(latoRegular)
            binding.loginButton.setOnClickListener { loginClicked() }
        }
    }

    private fun setupLoginState() {
        // Looks the two labels up inside the login row rather than through the binding. It is
        // called again from the user info and token events, so the row follows logins and logouts
        // made elsewhere.
        val loginButton = binding.loginButton.findViewById<TextView>(se.synenia.media.reader.R.id.login_text)
        val userNameText = binding.loginButton.findViewById<TextView>(se.synenia.media.reader.R.id.user_name_text)

        if (UserManager.isLoggedIn()) {
            loginButton.setText(getString(R.string.action_logout))
            userNameText.setText(Preferences.getUser().firstname)
            loginButton.setTextColor(ContextCompat.getColor(loginButton.context, se.synenia.media.reader.R.color.delete_red))
        } else {
            loginButton.setText(getString(R.string.action_login))
            userNameText.setText("")
            loginButton.setTextColor(ContextCompat.getColor(loginButton.context, android.R.color.tab_indicator_text))
        }
    }

    private fun loginClicked() {
        // The same button toggles: logged-in users get a confirmation dialog first, while login
        // goes straight to the authority, if one exists.
        if (UserManager.isLoggedIn()) {
            showLogoutAlert()
        } else {
            AuthorityFactory.getAuthority()?.login()
        }
    }

    private fun setupHeaderTexts() {
        binding.downloadsText.setTypeface(latoBold)
        binding.downloadsText.setTypeface(latoBold)
    }

    /**
     * The row is shown only when products exist at setup time; tapping queries purchases through
     * the host activity.
     */
    private fun setupRestorePurchasesButton(activity: StartPageActivity?) {
        val restoreButton = binding.restorePurchasesButton

        if (Preferences.hasProducts()) {
            restoreButton.setTypeface(latoRegular)
            restoreButton.setOnClickListener {
                if (activity != null) {
                    // Checked again at tap time, so a tap after products disappear does nothing.
                    if (Preferences.hasProducts()) {
                        activity.queryPurchases { subscriptions ->
                            if (subscriptions.isEmpty()) {
                                SnackBarHelper.showSnackBar(getString(R.string.snackbar_no_subscriptions))
                            } else {
                                activity.refreshPurchases()
                            }
                        }
                    }
                }
            }
        } else {
            restoreButton.setVisibility(View.GONE)
        }
    }

    /**
     * Both the thumb and the track get two-state tint lists built from the normal display mode's
     * accent colour.
     */
    private fun setupNotificationSwitch() {
        binding.notificationSwitch.setTypeface(latoRegular)

        val mode = DisplayMode.NORMAL
        val colorAccent = mode.getColor(DisplayMode.ColorType.accentColor, binding.root.context)
        // A ColorStateList takes the first state set that matches. The empty set matches every
        // state, so it must stay last or the checked colour would never apply.
        DrawableCompat.setTintList(binding.notificationSwitch.thumbDrawable, ColorStateList(
                arrayOf(
                        intArrayOf(android.R.attr.state_checked),
                        intArrayOf()
                ),
                intArrayOf(colorAccent, Color.WHITE)
        ))
        // Checked track uses the accent at 85% of its alpha; an opaque accent (alpha 255) gives
        // 255 × 0.85 = 216.75, rounded to 217. Unchecked uses a fixed grey.
        DrawableCompat.setTintList(binding.notificationSwitch.trackDrawable, ColorStateList(
                arrayOf(
                        intArrayOf(android.R.attr.state_checked),
                        intArrayOf()
                ),
                intArrayOf(adjustAlpha(colorAccent, 0.85f), Color.rgb(176, 175, 175))
        ))

        // Routed through setNotificationSwitchChecked so the stored state is applied without
        // firing the register/unregister listener.
        setNotificationSwitchChecked(Preferences.notificationsActivated())
    }

    /**
     * The voice row's status text is not set here; updateTtsVoice fills it once the onResume
     * subscription delivers a voice.
     */
    private fun setupTts() {
        val ttsHolder = binding.holderTts
        binding.voiceButton.text.setText(R.string.tts_voice)
        binding.voiceButton.root.setOnClickListener {
            startActivity(Intent(context, VoiceSelectActivity::class.java))
        }
        ttsHolder.setVisibility(if (TtsConfig.isVoiceSelectPageEnabled()) View.VISIBLE else View.GONE)
    }

    /**
     * Automatic downloads and automatic delete are both hidden when the variant clears issues;
     * toggleAutomaticDeleteStatus skips its work in that case too.
     */
    private fun setupAutoDownloadButton() {
        val autoDownloadButton = binding.automaticDownloadButton.root
        val autoDownloadButtonText = binding.automaticDownloadButton.text
        autoDownloadButtonText.setText(R.string.settings_automatic_downloads)

        if (ApplicationVariantConfiguration.shouldClearIssues) {
            autoDownloadButton.setVisibility(View.GONE)
        } else {
            binding.automaticDownloadButton.status.setTypeface(latoRegular)
            autoDownloadButtonText.setTypeface(latoRegular)
            autoDownloadButton.setOnClickListener {
                startActivity(Intent(context, AutomaticDownloadsActivity::class.java))
                // Must follow startActivity directly so the slide animation applies to that
                // transition; the same pair is used by the delete and licences rows.
                activity?.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
            }
        }
    }

    private fun setupAutoDeleteButton() {
        val autoDeleteButton = binding.automaticDeleteButton
        val autoDeleteButtonView = autoDeleteButton.root
        val autoDeleteButtonText = autoDeleteButton.text
        autoDeleteButtonText.setText(R.string.settings_automatic_delete)

        if (ApplicationVariantConfiguration.shouldClearIssues) {
            autoDeleteButtonView.setVisibility(View.GONE)
        } else {
            autoDeleteButton.status.setTypeface(latoRegular)
            autoDeleteButtonText.setTypeface(latoRegular)
            autoDeleteButtonView.setOnClickListener {
                startActivity(Intent(context, AutomaticDeleteActivity::class.java))
                activity?.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
            }
        }
    }

    /**
     * The size label is filled by setupDownloadState, not here; tapping the row asks for
     * confirmation before anything is deleted.
     */
    private fun setupClearCacheButton() {
        binding.deleteDownloadsText.setTypeface(latoRegular)
        binding.cacheSizeText.setTypeface(latoRegular)
        binding.deleteDownloadsButton.setOnClickListener { v ->
            showClearCacheAlert(v.getContext())
        }
    }

    /**
     * Measuring issue storage runs on a background thread; only the formatted string is posted
     * back to set the label on the main thread.
     */
    private fun setupDownloadState() {
        Dispatch.async.bg {
            val issuesStorageSizeInFormat: String = StorageUtils.getIssuesStorageSizeInFormat()
            Dispatch.async.main {
                binding.cacheSizeText.setText(issuesStorageSizeInFormat)
            }
        }
    }

    private fun setupInstructionsButton() {
        val button = binding.showInstructionsButton
        button.text.setTypeface(latoRegular)
        button.text.setText(R.string.settings_show_instructions)
        button.status.setVisibility(View.GONE)
        button.arrow.setVisibility(View.GONE)
        // Only a StartPageActivity host can show instructions; any other host makes the tap do
        // nothing.
        button.root.setOnClickListener {
            (activity as? StartPageActivity)?.let { instructions ->
                instructions.showInstructionsFragment()
            }
        }
    }

    private fun setupRateAppButton() {
        val rateAppButton = binding.rateAppButton
        rateAppButton.text.setTypeface(latoRegular)
        rateAppButton.text.setText(R.string.settings_rate_app)
        rateAppButton.status.setVisibility(View.GONE)
        // The package name is read at tap time from the current host activity.
        rateAppButton.root.setOnClickListener {
            val activity: Context? = activity
            val appPackageName = if (activity == null) "" else activity.packageName
            // Tries the store app first; if no app handles the market scheme,
            // ActivityNotFoundException leads to the web store page.
            try {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=$appPackageName")
                    )
                )
            } catch (e: ActivityNotFoundException) {
                // This fallback start is not inside a try, so a failure here propagates from the
                // click handler.
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=$appPackageName")
                    )
                )
            }
        }
    }

    /**
     * Tapping opens the privacy policy through showPrivacyPolicy, which chooses between a custom
     * tab and a plain view intent.
     */
    private fun setupPolicyButton() {
        val policyButton = binding.policyButton
        policyButton.text.setText(R.string.settings_policy)
        policyButton.text.setTypeface(latoRegular)
        policyButton.status.setVisibility(View.GONE)
        policyButton.root.setOnClickListener { showPrivacyPolicy() }
    }

    /**
     * The click handler is set even when the row starts hidden, because
     * subscribeForCmpStatusChanges can reveal it later.
     */
    private fun setupCmpButton() {
        val cmpButton = binding.cmpSettingsButton
        cmpButton.text.setText(R.string.settings_cmp)
        cmpButton.text.setTypeface(latoRegular)
        cmpButton.status.setVisibility(View.GONE)
        cmpButton.root.setOnClickListener { showCmpSettings() }
        // Initial visibility only; later changes arrive through the consent status stream.
        val useCmp = ConsentManagementModuleHolder.isCmpEnabled()
        cmpButton.root.setVisibility(if (useCmp) View.VISIBLE else View.GONE)
    }

    private fun setupLicensesButton() {
        val button = binding.licencesButton
        button.text.setText(R.string.settings_licences)
        button.text.setTypeface(latoRegular)
        button.status.setVisibility(View.GONE)
        button.root.setOnClickListener {
            startActivity(Intent(context, LicensesActivity::class.java))
            activity?.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
        }
    }

    /**
     * Tapping asks for confirmation before device details are sent to request a support code.
     */
    private fun setupErrorCodeButton() {
        val button = binding.copyErrorButton
        button.setTypeface(latoRegular)
        button.setOnClickListener { showSendDeviceInfoAlert() }
    }

    /**
     * The version template receives versionName then versionCode as its two format arguments.
     */
    private fun setupVersionLabel() {
        val versionLabel = binding.versionText
        versionLabel.setTypeface(latoRegular)
        versionLabel.setText(
                String.format(
                        getString(R.string.version),
                        FlavorConfigHolder.flavorConfig.versionName,
                        FlavorConfigHolder.flavorConfig.versionCode
                )
        )

        // The version label doubles as the entry to debug settings, skipped while the fragment is
        // detached.
        versionLabel.setOnClickListener {
            if (context != null) {
                DebugUtil().openDebugSettings(context)
            }
        }
    }

    /**
     * Glide's memory cache must be cleared on the main thread and its disk cache off it, so the
     * two calls sit on different threads.
     */
    private fun clearCache() {
        val context = context
        if (context != null) {
            // Captured before the background block, so the lambda uses this snapshot rather than
            // reading context again later.
            Glide.get(context).clearMemory()
        }
        // Issue records are marked not-downloaded, then title files and Glide's disk cache are
        // removed, all off the main thread.
        Dispatch.async.bg {
            updateIssueInfosDeleted()
            StorageUtils.deleteAllTitlesOnDisk()
            if (context != null) {
                Glide.get(context).clearDiskCache()
            }
            // Recomputes the size label after deletion so it shows the new, smaller total.
            Dispatch.async.main { setupDownloadState() }
        }
    }

    /**
     * Queues its own background task, so it runs alongside, not before, the file deletion that
     * clearCache starts next.
     */
    private fun updateIssueInfosDeleted() {
        Dispatch.async.bg {
            for (id in TitleCache.getTitles().keys) {
                for (issue in IssueInfoCache.getIssueListCopy(id)) {
                    // Only issues flagged offline are rewritten. Every download flag is reset and
                    // the downloaded date cleared in one commit per issue.
                    if (issue.isAvailableOffline) {
                        IssueInfoUtil.getWriter(issue)
                                .setAvailableOffline(false)
                                .setMediaDownloaded(false)
                                .setTextDownloaded(false)
                                .setDownloadedDate(null)
                                .commit()
                    }
                }
            }
            // After all records are reset, the issue manager syncs its downloaded-issue set with
            // them.
            PrenlyIssueManager.getInstance().syncDownloadedIssues()
        }
    }

    /**
     * Reads "on" when at least one title is set for offline download and "off" when the list is
     * empty.
     */
    private fun toggleAutomaticDownloadsStatus() {
        Dispatch.async.main {
            if (automaticDownloadManager.getOfflineTitles().isEmpty()) {
                binding.automaticDownloadButton.status.setText(getString(R.string.status_off))
            } else {
                binding.automaticDownloadButton.status.setText(getString(R.string.status_on))
            }
        }
    }

    private fun toggleAutomaticDeleteStatus() {
        if (!ApplicationVariantConfiguration.shouldClearIssues) {
            // An auto-delete days value of -1 means the feature is off; any other value shows
            // "on".
            if (Preferences.getAutoDeleteDays() == -1) {
                binding.automaticDeleteButton.status.setText(getString(R.string.status_off))
            } else {
                binding.automaticDeleteButton.status.setText(getString(R.string.status_on))
            }
        }
    }

    /**
     * Reuses the two-button error dialog layout; the cancel button only dismisses.
     */
    private fun showClearCacheAlert(context: Context) {
        val alertView = layoutInflater.inflate(se.synenia.media.reader.R.layout.dialog_error, null)
        setAlertText(alertView!!, R.string.settings_delete_downloads, R.string.delete_cache_instructions)

        val alertDialog = AlertDialog.Builder(context)
        alertDialog.setView(alertView)
        val dialog: Dialog = alertDialog.show()

        alertView.findViewById<View>(se.synenia.media.reader.R.id.cancel_button).setOnClickListener { dialog.dismiss() }
        val confirmButton = alertView.findViewById<View>(se.synenia.media.reader.R.id.ok_button)
        confirmButton.setOnClickListener {
            clearCache()
            dialog.dismiss()
        }
        // Gives the confirm button a spoken description specific to deleting downloads.
        confirmButton.setContentDescription(getString(R.string.ok_delete_downloads))
    }

    /**
     * Shows the support code as the title with an empty message, and shrinks the title to 10 sp
     * converted to pixels, set in px units.
     */
    private fun showErrorCodeAlert(code: String) {
        val context = context ?: return
        val alertView = layoutInflater.inflate(se.synenia.media.reader.R.layout.dialog_alert, null)
        setAlertText(alertView!!, code, "")
        (alertView.findViewById<View>(se.synenia.media.reader.R.id.title_label) as TextView).setTextSize(TypedValue.COMPLEX_UNIT_PX, ViewUtils.spToPx(10.0).toFloat())

        val alertDialog = AlertDialog.Builder(context)
        alertDialog.setView(alertView)
        val dialog = alertDialog.show()

        // The code is copied as soon as the dialog opens, before OK is tapped; the result only
        // decides whether OK shows the confirmation snackbar.
        val saveStringToClipBoard = saveStringToClipboard(code)
        alertView.findViewById<View>(se.synenia.media.reader.R.id.ok_button).setOnClickListener { view ->
            dialog.dismiss()
            if (saveStringToClipBoard) {
                SnackBarHelper.showSnackBar(getString(R.string.error_code_saved))
            }
        }
    }

    /**
     * Device and app details are sent only after the user confirms; the request and its outcome
     * are handled on a background thread.
     */
    private fun showSendDeviceInfoAlert() {
        val context = this.context ?: return

        val alertView = layoutInflater.inflate(se.synenia.media.reader.R.layout.dialog_error, null)
        setAlertText(alertView!!, R.string.settings_copy_error, R.string.error_code_instructions)
        val alertDialog = AlertDialog.Builder(context)
        alertDialog.setView(alertView)
        val dialog: Dialog = alertDialog.show()
        alertView.findViewById<View>(se.synenia.media.reader.R.id.cancel_button).setOnClickListener { dialog.dismiss() }
        alertView.findViewById<View>(se.synenia.media.reader.R.id.ok_button).setOnClickListener {
            Dispatch.async.bg {
                try {
                    dialog.dismiss()
                    // Identifies the device by the app's device UUID alongside model, maker, OS
                    // release and the flavour's app name and version.
                    val appInfo = HashMap<String, Any>().apply {
                        put("device_os", "Android")
                        put("device_model", Build.MODEL)
                        put("device_manufacturer", Build.MANUFACTURER)
                        put("app_name", FlavorConfigHolder.flavorConfig.appName)
                        put("system_version", Build.VERSION.RELEASE)
                        put("app_version", FlavorConfigHolder.flavorConfig.versionName)
                        put("version_code", FlavorConfigHolder.flavorConfig.versionCode)
                        put("user_id", SyneniaReaderApplication.getDeviceUuidString())
                    }
                    // Any exception from the request lands in the catch below and gets the same
                    // logged error and snackbar as an unsuccessful result.
                    val result = RepositoryFactory.INSTANCE.obtainRepo().requestSupportCode(appInfo)
                    if (result.indicatesSuccess()) {
                        Dispatch.async.main {
                            // The code dialog touches views, so it is posted to the main thread. A
                            // missing code still opens the dialog, with an empty title.
                            showErrorCodeAlert(result.data?.code ?: "")
                        }
                    } else {
                        // An unsuccessful result logs its own error before the generic message is
                        // shown.
                        Timber.e(result.error, "Failed to fetch support code")
                        SnackBarHelper.showSnackBar(context.getString(R.string.an_error_occurred))
                    }
                } catch (e: Exception) {
                    Timber.e(e, "Failed to fetch support code")
                    SnackBarHelper.showSnackBar(context.getString(R.string.an_error_occurred))
                }
            }
        }
    }

    /**
     * Relabels the shared dialog's buttons to yes and no. Confirming calls logout on the current
     * authority, if one exists, and then closes the dialog.
     */
    private fun showLogoutAlert() {
        val context = context ?: return

        val alertView = layoutInflater.inflate(se.synenia.media.reader.R.layout.dialog_error, null)
        setAlertText(alertView!!, R.string.action_logout, R.string.dialog_logout)

        val alertDialog = AlertDialog.Builder(context)
        alertDialog.setView(alertView)
        val dialog = alertDialog.show()

        val cancel = (alertView.findViewById<View>(se.synenia.media.reader.R.id.cancel_button) as Button)
        cancel.setText(getText(R.string.button_no))
        cancel.setOnClickListener { dialog.dismiss() }
        val accept = (alertView.findViewById<View>(se.synenia.media.reader.R.id.ok_button) as Button)
        accept.setText(getText(R.string.button_yes))
        accept.setOnClickListener {
            val authority = AuthorityFactory.getAuthority()
            authority?.logout()
            dialog.dismiss()
        }
    }

    /**
     * Resolves both string resources and hands them to the text overload, so both overloads style
     * the dialog the same way.
     */
    private fun setAlertText(view: View, titleResId: Int, messageResId: Int) {
        val title = getString(titleResId)
        val message = getString(messageResId)
        setAlertText(view, title, message)
    }

    /**
     * Expects a layout with both title_label and message_label; the title uses the bold face and
     * the message the regular one.
     */
    private fun setAlertText(view: View, title: String?, message: String?) {
        val titleView = view.findViewById<TextView>(se.synenia.media.reader.R.id.title_label)
        val messageView = view.findViewById<TextView>(se.synenia.media.reader.R.id.message_label)

        titleView.setTypeface(latoBold)
        titleView.setText(title)
        messageView.setTypeface(latoRegular)
        messageView.setText(message)
    }

    /**
     * A null voice shows the generic voice-button text instead of a voice name.
     */
    private fun updateTtsVoice(voice: Voice?) {
        if (voice != null) {
            binding.voiceButton.status.setText(voice.getName())
        } else {
            binding.voiceButton.status.setText(R.string.tts_voice_button)
        }
    }

    /**
     * Exits quietly while detached; any failure to build or launch the intent is logged rather
     * than thrown.
     */
    private fun showPrivacyPolicy() {
        try {
            val context = context ?: return
            // Builds a custom tab intent; falls back to a plain view intent when no custom tabs browser exists
            // OR-ing in 0xff000000 forces a fully opaque toolbar, e.g. 0x00336699 becomes
            // 0xFF336699.
            val customTabLaunch = CustomTabsIntent.Builder().setUrlBarHidingEnabled(true).setInstantAppsEnabled(true)
                    .setDefaultColorSchemeParams(CustomTabColorSchemeParams.Builder()
                            .setToolbarColor(Preferences.getTopbarColor() or 0xff000000.toInt()).build())
                    .setStartAnimations(context, R.anim.slide_in_right, R.anim.slide_out_left)
                    .setExitAnimations(context, R.anim.slide_in_left, R.anim.slide_out_right).build()
            // When a custom-tabs browser package is found, the intent is pinned to it. The start
            // animations set above travel in startAnimationBundle, and the exit ones apply when
            // the tab closes.
            val customTabsPackage = DeviceUtils.getCustomTabsPackages(context)
            if (customTabsPackage != null) {
                customTabLaunch.intent.setPackage(customTabsPackage)
                customTabLaunch.intent.setData(Uri.parse(Config.privacyPolicyUrl))
                ContextCompat.startActivity(context, customTabLaunch.intent,
                        customTabLaunch.startAnimationBundle)
            } else {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(Config.privacyPolicyUrl)))
            }
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    /**
     * Needs a host activity for the dialog; exceptions from the consent module are logged and
     * swallowed.
     */
    private fun showCmpSettings() {
        try {
            activity?.let { activity ->
                ConsentManagementModuleHolder.displayCmpSettingsDialog(activity)
            }
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    /**
     * Returns true only after the clip is placed. It returns false when detached or when the
     * clipboard service is missing or of another type.
     */
    private fun saveStringToClipboard(stringToSave: String): Boolean {
        val context = context ?: return false
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return false

        val clip = ClipData.newPlainText(getString(R.string.error_code), stringToSave)

        clipboard.setPrimaryClip(clip)
        return true
    }

    /**
     * The emitted value is ignored; each event just triggers a fresh read of isCmpEnabled.
     */
    private fun subscribeForCmpStatusChanges() {
        ConsentManagementModuleHolder.subscribeForConsentModuleStatusChanges()
                .observeOn(AndroidSchedulers.mainThread())
                .to(AutoDispose.autoDisposable(scope))
                .subscribe(
                        { _ ->
                            run {
                                // Computed on the main thread thanks to observeOn, since the
                                // result is applied to a view.
                                val visibility =
                                    if (ConsentManagementModuleHolder.isCmpEnabled()) View.VISIBLE else View.GONE
                                // Visibility is only written when it actually changes, so repeated
                                // identical events leave the row alone.
                                if (binding.cmpSettingsButton.root.getVisibility() != visibility) {
                                    binding.cmpSettingsButton.root.setVisibility(visibility)
                                }
                            }
                        }
                )
    }

    /**
     * The listener is removed before setChecked and reattached after. Otherwise setting the stored
     * value would itself register or unregister for push messages.
     */
    private fun setNotificationSwitchChecked(activated: Boolean) {
        Dispatch.async.main {
            binding.notificationSwitch.setOnCheckedChangeListener(null)
            binding.notificationSwitch.setChecked(activated)
            binding.notificationSwitch.setOnCheckedChangeListener { _, checked ->
                // "Companion!!" is the static field; the bare name would be the nested class.
                if (checked) {
                    PushDispatcherInstanceHolder.Companion!!.pushMessagesDispatcher(RepositoryFactory.INSTANCE.obtainRepo()).registerForPushMessages()
                } else {
                    PushDispatcherInstanceHolder.Companion!!.pushMessagesDispatcher(RepositoryFactory.INSTANCE.obtainRepo()).unRegisterForPushMessages()
                }
            }
        }
    }

    /**
     * A silent status change only refreshes the automatic downloads label; any other change moves
     * the switch to the new activated state.
     */
    fun onEventMainThread(event: NotificationStatusChangedEvent) {
        if (event.isSilent) {
            toggleAutomaticDownloadsStatus()
        } else {
            setNotificationSwitchChecked(event.isActivated)
        }
    }

    /**
     * Both user info and token updates end in the same login-row refresh, posted to the main
     * thread.
     */
    fun onEventMainThread(event: UserInfoUpdatedEvent?) {
        Dispatch.async.main { setupLoginState() }
    }

    fun onEventMainThread(event: UserTokenUpdatedEvent?) {
        Dispatch.async.main { setupLoginState() }
    }

    companion object {
        /**
         * Scales only the alpha channel and keeps red, green and blue. For example, alpha 200 with
         * factor 0.5 becomes 100.
         */
        private fun adjustAlpha(baseColor: Int, factor: Float): Int {
            val originalAlpha: Int = Color.alpha(baseColor)
            val newAlpha = originalAlpha * factor
            // A NaN product can only come from a NaN factor; it is rejected with an exception
            // rather than rounded.
            return if (newAlpha.isNaN()) {
                throw java.lang.IllegalArgumentException("Cannot round NaN value.")
            } else {
                Color.argb(
                        Math.round(newAlpha),
                        Color.red(baseColor),
                        Color.green(baseColor),
                        Color.blue(baseColor)
                )
            }
        }
    }
}
