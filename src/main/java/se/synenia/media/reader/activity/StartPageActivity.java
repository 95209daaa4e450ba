/*
 * Wires StartPageViewModel's streams to this activity. Each app config goes through onAppConfig,
 * which stores it in the PersistentData kept over recreation, rebuilds the tabs only when their
 * inputs change, and rebuilds the start page when the config checksum or the favourite titles
 * change. It then downloads the page's images in the background and, for a config fetched online,
 * refreshes title groups and issue lists. The other streams open the instructions, title picker,
 * consent dialog, issues and the favourites transfer question. Any code can queue runnables in a
 * static list, which the next onResume of any instance drains.
 */
package se.synenia.media.reader.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager2.widget.ViewPager2;

import com.android.billingclient.api.Purchase;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;

import autodispose2.AutoDispose;
import autodispose2.ScopeProvider;
import autodispose2.androidx.lifecycle.AndroidLifecycleScopeProvider;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import se.synenia.domain.model.AppConfig;
import se.synenia.domain.model.AppConfigResult;
import se.synenia.domain.model.CustomTab;
import se.synenia.domain.model.StartPageData;
import se.synenia.domain.model.Title;
import se.synenia.domain.model.TitleGroup;
import se.synenia.media.reader.R;
import se.synenia.media.reader.consentmanagement.ConsentManagementModuleHolder;
import se.synenia.media.reader.database.TitleCache;
import se.synenia.media.reader.event.UpdateComponentsEvent;
import se.synenia.media.reader.event.net.NoInternetConnectionEvent;
import se.synenia.media.reader.job.DownloadMediaJob;
import se.synenia.media.reader.job.FetchIssueListsJob;
import se.synenia.media.reader.job.FetchTitleGroupsJob;
import se.synenia.media.reader.net.apiRequestHandle.ApiRequestHandler;
import se.synenia.media.reader.net.authorization.AuthorityBase;
import se.synenia.media.reader.net.authorization.AuthorityFactory;
import se.synenia.media.reader.ratingsmanger.RatingsManager;
import se.synenia.media.reader.ratingsmanger.RatingsManagerImpl;
import se.synenia.media.reader.ratingsmanger.RatingsPreferenceStorage;
import se.synenia.media.reader.screens.archive.ArchiveFragment;
import se.synenia.media.reader.screens.startpage.InstructionsFragment;
import se.synenia.media.reader.screens.startpage.StartPageViewModel;
import se.synenia.media.reader.screens.startpage.adapter.StartPageAdapter;
import se.synenia.media.reader.screens.startpage.effects.ShowFavoritesEffect;
import se.synenia.media.reader.screens.usertitlepicker.UserTitlePickerDialog;
import se.synenia.media.reader.service.issuedownloadservice.IssueDownloadService;
import se.synenia.media.reader.thread.Dispatch;
import se.synenia.media.reader.thread.EventBus;
import se.synenia.media.reader.titlemanager.TitleManagerImpl;
import se.synenia.media.reader.utils.ActivityLifecycleIndependentDataCache;
import se.synenia.media.reader.utils.ColorMapperKt;
import se.synenia.media.reader.utils.ColorUtils;
import se.synenia.media.reader.utils.CustomContentCollectionUtil;
import se.synenia.media.reader.utils.Preferences;
import se.synenia.media.reader.utils.PrenlyDialogBuilder;
import se.synenia.media.reader.utils.StorageUtils;
import se.synenia.media.reader.utils.billing.BillingManager;
import se.synenia.media.reader.utils.billing.BillingUpdatesListener;
import se.synenia.media.reader.utils.billing.PurchaseQueryListener;
import se.synenia.media.reader.widget.startpage.HideSwipeToRefreshEvent;

import timber.log.Timber;

/**
 * The launcher activity: the tabs of StartPageAdapter (as the app config gives them) over a tab
 * bar. It takes the app config from StartPageViewModel, builds the start page from it and downloads
 * the start page's images; it shows the first-run instructions, the title picker, a progress dialog
 * while an issue opens, and, when due, asks for a rating. Extra "arg_open_tab" = "MY_CONTENT" opens
 * the my content tab.
 */
public class StartPageActivity extends AppCompatActivity implements ArchiveFragment.ArchiveFragmentListener {
    public static final String ARG_OPEN_TAB = "arg_open_tab";
    public static final String TAB_MY_CONTENT = "MY_CONTENT";

    /**
     * Parallel to TAB_NAMES: TAB_IDS[i] is named by TAB_NAMES[i]. Index 0 is the start page, which
     * setUpTabs and tabName fall back to, and a name of 0 marks the custom tab, whose name comes
     * from custom content instead of a string resource.
     */
    private static final long[] TAB_IDS = {StartPageAdapter.ID_START_PAGE, StartPageAdapter.ID_TITLES_OVERVIEW,
            StartPageAdapter.ID_ARCHIVE, StartPageAdapter.ID_MY_CONTENT, StartPageAdapter.ID_CUSTOM, StartPageAdapter.ID_SETTINGS};
    private static final int[] TAB_NAMES = {R.string.tab_start_page, R.string.tab_titles, R.string.tab_archive,
            R.string.tab_my_content, 0, R.string.tab_settings};
    /**
     * Static and locked on itself, so any thread can queue; whichever StartPageActivity instance
     * resumes next runs and empties it.
     */
    private static final List<Runnable> runWhenResumed = new ArrayList<>();

    private final ScopeProvider scope = AndroidLifecycleScopeProvider.from(this);
    private ProgressDialog progressDialog;
    private BillingManager billingManager;
    private StartPageViewModel viewModel;
    private ViewPager2 pager;
    private TabLayout tabBar;
    private StartPageAdapter adapter;
    private TabLayoutMediator mediator;
    /**
     * The inputs the current tabs were built from, compared in setUpTabs to skip a rebuild; null
     * until the first build, so the first call always builds.
     */
    private List<Object> shownTabs;
    private StartPageData startPageData;
    /**
     * Checksum of the start page last built, compared with each new config's.
     */
    private String startPageChecksum;
    /**
     * That checksum followed by the sorted favourite title ids, e.g. "c1[3, 7]"; a change in
     * favourites alone rebuilds the start page.
     */
    private String startPageWithTitlesChecksum;
    /**
     * false until the first config is applied and after setStartPageUpdated(false); while false,
     * onAppConfig rebuilds even if nothing changed.
     */
    private boolean startPageUpdated;

    /**
     * Runs the runnable once, when a start activity next resumes.
     */
    public static void runWhenResumed(Runnable runnable) {
        synchronized (runWhenResumed) {
            runWhenResumed.add(runnable);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_page);
        // Here purchases are only restored: the content server's validation of each is the restore.
        billingManager = new BillingManager(this, new BillingUpdatesListener() {
            @Override
            public void onBillingClientSetupFinished() {
            }

            @Override
            public void onConsumeFinished(String token, int responseCode) {
            }

            @Override
            public void onPurchasesUpdated(Purchase purchase) {
            }

            @Override
            public void onSubscriptionPurchased() {
            }
        });
        // The persistent data outlives recreation, so the application's config is taken only when
        // none is kept; after that, the one last stored by onAppConfig stays.
        if (getPersistentData().getAppConfig() == null) {
            getPersistentData().setAppConfig(SyneniaReaderApplication.getAppConfig());
        }
        pager = findViewById(R.id.view_pager);
        // Swiping is off; pages change only through the tab bar the mediator links.
        pager.setUserInputEnabled(false);
        tabBar = findViewById(R.id.tab_bar);
        // The tabs are built from the kept config before the view model delivers a new one; with
        // none, only the start page tab shows.
        setUpTabs(getPersistentData().getAppConfig());
        applyTabBarTint();

        viewModel = new ViewModelProvider(this).get(StartPageViewModel.class);
        // Every stream is bound to scope, so its subscription ends with this activity's lifecycle.
        viewModel.appConfigData.to(AutoDispose.autoDisposable(scope)).subscribe(this::onAppConfig);
        viewModel.openShowInstructionsFlow.to(AutoDispose.autoDisposable(scope)).subscribe(v -> showInstructionsFragment());
        viewModel.removeInstructionsPageFlow.to(AutoDispose.autoDisposable(scope)).subscribe(this::removeInstructionsFragment);
        viewModel.openSelectedTitlePickerFlow.to(AutoDispose.autoDisposable(scope)).subscribe(v -> showTitlePicker());
        viewModel.openIssueFlow.to(AutoDispose.autoDisposable(scope)).subscribe(id -> IssueDownloadService.forIssue(id).open());
        viewModel.displayConsentIntroFlow.to(AutoDispose.autoDisposable(scope)).subscribe(show -> {
            if (show) ConsentManagementModuleHolder.displayCmpSettingsDialog(this);
        });
        viewModel.showTransferFavoritesViewStream.to(AutoDispose.autoDisposable(scope)).subscribe(this::askTransferFavorites);
        // Skipped when restoring from saved state, so recreation neither loads the page again nor
        // registers the device again.
        if (savedInstanceState == null) {
            viewModel.pageLoad();
            viewModel.registerDeviceAndPushNotification();
        }
        // Acts on the launching intent's ARG_OPEN_TAB; onNewIntent does the same for later
        // intents.
        openTab(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        openTab(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Covers that could not be had while away (e.g. offline) are asked for again.
        viewModel.reloadThumbnailsIfNeeded();
        askForRatingIfDue();
        List<Runnable> runnables;
        // The queue is copied and cleared under the lock and run outside it, so no lock is held
        // while a runnable runs, and one that queues another leaves it for the next resume.
        synchronized (runWhenResumed) {
            runnables = new ArrayList<>(runWhenResumed);
            runWhenResumed.clear();
        }
        for (Runnable runnable : runnables) {
            runnable.run();
        }
    }

    /**
     * Asks the user to rate the app when the ratings manager says so; asked counts as maybe rated.
     */
    private void askForRatingIfDue() {
        RatingsManager ratings = new RatingsManagerImpl(new RatingsPreferenceStorage());
        // take(1) uses only the first answer; observeOn puts the dialog on the main thread.
        ratings.shouldShowRatingsDialog().take(1).observeOn(AndroidSchedulers.mainThread())
                .to(AutoDispose.autoDisposable(scope)).subscribe(show -> {
                    if (!show) return;
                    // Recorded before the dialog shows, so dismissing it still counts as asked.
                    ratings.userMaybeRatedApp();
                    new PrenlyDialogBuilder(this, getString(R.string.rate_app_title), getString(R.string.rate_app_message), dialog -> {
                        dialog.dismiss();
                        openStorePage();
                    }, Dialog::dismiss).show();
                });
    }

    /**
     * The app's page in the store (the Settings' "Rate the app" row opens the same).
     */
    private void openStorePage() {
        try {
            // The store app's scheme first; when no activity can handle it, the store's web page
            // for the same package opens instead.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
        }
    }

    /**
     * The archive's "Log in": the login of the app config's authority.
     */
    @Override
    public void onOpenLoginPageButtonClicked() {
        AuthorityBase authority = AuthorityFactory.getAuthority();
        // When getAuthority gives null, the click does nothing.
        if (authority != null) authority.login();
    }

    public PersistentData getPersistentData() {
        return ActivityLifecycleIndependentDataCache.ensure(this, getClass(), PersistentData.class);
    }

    public StartPageData getStartPageData() {
        return startPageData;
    }

    public String getStartPageChecksum() {
        return startPageChecksum;
    }

    /**
     * @return the start page's checksum with the favourite titles it was built for
     */
    public String getStartPageWithTitlesChecksum() {
        return startPageWithTitlesChecksum;
    }

    /**
     * @param updated false makes the next app config update the start page even when unchanged
     */
    public void setStartPageUpdated(boolean updated) {
        startPageUpdated = updated;
    }

    /**
     * Same as fetchAppConfig(false): a fresh stored config is used without asking the server.
     */
    public void fetchAppConfig() {
        viewModel.fetchAppConfig(false);
    }

    /**
     * @param force fetch from the server even when the stored config is fresh
     */
    public void fetchAppConfig(boolean force) {
        viewModel.fetchAppConfig(force);
    }

    /**
     * @return the app config's tab bar colour, the theme's primary colour without one
     */
    public int getTabBarTintColor() {
        int primary = ColorUtils.getThemeColor(this, androidx.appcompat.R.attr.colorPrimary);
        AppConfig appConfig = getPersistentData().getAppConfig();
        return appConfig == null ? primary : ColorMapperKt.parsedTabBarTintColor(appConfig, primary);
    }

    public void openMyContentTab() {
        // Needs adapter, which setUpTabs sets in onCreate before openTab first runs; false skips
        // the scroll animation.
        pager.setCurrentItem(adapter.getPositionFromId(StartPageAdapter.ID_MY_CONTENT), false);
    }

    public void showInstructionsFragment() {
        // commitAllowingStateLoss lets this run after onSaveInstanceState, where commit would
        // throw; the change may then be lost on restore.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.instructions_container, new InstructionsFragment())
                .commitAllowingStateLoss();
    }

    public void showProgressDialog() {
        // Made once and reused; not cancelable, so only hideProgressDialog closes it.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
        }
        progressDialog.show();
    }

    public void hideProgressDialog() {
        // Does nothing when the dialog was never made.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Asks the store for this account's purchases, in-app products and subscriptions together.
     */
    public void queryPurchases(PurchaseQueryListener listener) {
        billingManager.queryPurchases(listener);
    }

    /**
     * Has the content server validate this account's purchases again.
     */
    public void refreshPurchases() {
        // With a null listener, nothing is told the query's result.
        billingManager.queryPurchases(null);
    }

    @Override
    protected void onDestroy() {
        billingManager.destroy();
        super.onDestroy();
    }

    private void openTab(Intent intent) {
        // Calling equals on the constant means a missing extra (null) just does nothing.
        if (TAB_MY_CONTENT.equals(intent.getStringExtra(ARG_OPEN_TAB))) {
            openMyContentTab();
        }
    }

    /**
     * Builds the tabs that the app config gives (the start page's alone without one), anew only
     * when they differ from the tabs shown; the tab shown stays when it still exists.
     */
    private void setUpTabs(AppConfig appConfig) {
        // Only the first custom page becomes a tab; with no config or no custom pages there is
        // none.
        CustomTab customTab = appConfig == null || appConfig.customPages.isEmpty() ? null : appConfig.customPages.get(0);
        boolean titlesOverview = appConfig != null && appConfig.getTitlePageOverviewEnabled();
        // The fingerprint compared with shownTabs: the titles overview flag, plus the custom tab's
        // fields only when the overview is off and a custom tab exists, else null. List equality
        // goes element by element, e.g. [false, null] both times means no rebuild.
        List<Object> tabs = Arrays.asList(titlesOverview, titlesOverview || customTab == null ? null : Arrays.asList(customTab.nameKey,
                customTab.defaultName, customTab.urlKey, customTab.defaultUrl, customTab.getExtraHttpHeaders()));
        if (tabs.equals(shownTabs)) return;
        // Finds the id of the tab showing, to restore it after the rebuild. On a first build or
        // page 0 it stays the start page; the loop starts at index 1 and keeps the last match.
        long shownId = StartPageAdapter.ID_START_PAGE;
        for (int i = 1; adapter != null && pager.getCurrentItem() != 0 && i < TAB_IDS.length; i++) {
            if (adapter.getPositionFromId(TAB_IDS[i]) == pager.getCurrentItem()) shownId = TAB_IDS[i];
        }
        // The old mediator is detached before the pager gets a new adapter, so it stops driving
        // the tab bar from the old one.
        if (mediator != null) mediator.detach();
        shownTabs = tabs;
        adapter = new StartPageAdapter(this, customTab, titlesOverview);
        pager.setAdapter(adapter);
        mediator = new TabLayoutMediator(tabBar, pager, (tab, position) -> tab.setText(tabName(position, customTab)));
        mediator.attach();
        // Returns to the tab that was showing; when its id no longer exists, getPositionFromId
        // decides where the pager lands.
        pager.setCurrentItem(adapter.getPositionFromId(shownId), false);
    }

    private String tabName(int position, CustomTab customTab) {
        // Position 0 always gets the start page's name. For other positions, the id whose adapter
        // position matches supplies the name; a name of 0 takes the custom tab's name key from
        // custom content, with defaultName as fallback.
        for (int i = 1; i < TAB_IDS.length; i++) {
            if (position != 0 && adapter.getPositionFromId(TAB_IDS[i]) == position) {
                return TAB_NAMES[i] != 0 ? getString(TAB_NAMES[i])
                        : CustomContentCollectionUtil.INSTANCE.getString(this, customTab.nameKey, customTab.defaultName);
            }
        }
        return getString(TAB_NAMES[0]);
    }

    private void applyTabBarTint() {
        int tint = getTabBarTintColor();
        tabBar.setSelectedTabIndicatorColor(tint);
        // Unselected tabs get gray text; the selected tab and the indicator take the tint.
        tabBar.setTabTextColors(Color.GRAY, tint);
    }

    private void onAppConfig(AppConfigResult result) {
        if (result instanceof AppConfigResult.Success) {
            AppConfig appConfig = ((AppConfigResult.Success) result).getAppConfig();
            // Stored first, so getTabBarTintColor below and any recreated instance see this
            // config.
            getPersistentData().setAppConfig(appConfig);
            setUpTabs(appConfig);
            applyTabBarTint();
            String checksum = appConfig.getStartPageChecksum();
            // The TreeSet sorts the favourites, so their order does not matter: checksum c1 with
            // favourites 7 and 3 gives "c1[3, 7]".
            String withTitles = checksum + new TreeSet<>(TitleManagerImpl.getInstance().favoriteTitlesIds());
            // Rebuilds when startPageUpdated is false, or when the checksum or the favourites
            // changed; otherwise the current start page data stays.
            if (!startPageUpdated || !Objects.equals(checksum, startPageChecksum) || !withTitles.equals(startPageWithTitlesChecksum)) {
                startPageData = readStartPage(appConfig);
                startPageChecksum = checksum;
                startPageWithTitlesChecksum = withTitles;
                startPageUpdated = true;
                viewModel.updateStartPage();
                // A malformed page gives null. The checksums are still recorded, so the same
                // config is not parsed again, and nothing is downloaded.
                if (startPageData != null) downloadStartPageMedia(startPageData, checksum);
            }
            // Only a config fetched online triggers the title group and issue list fetches.
            if (result.fetchedOnline) fetchIssueLists();
        } else {
            // Any result other than success is reported as no connection; autoDetermineCause picks
            // the cause.
            EventBus.getDefault().post(NoInternetConnectionEvent.autoDetermineCause());
        }
        // Posted on both branches, so a pull to refresh always ends.
        EventBus.getDefault().post(new HideSwipeToRefreshEvent());
    }

    private static StartPageData readStartPage(AppConfig appConfig) {
        try {
            return StartPageData.fromAppConfig(appConfig);
        } catch (IllegalArgumentException e) {
            Timber.e(e, "Malformed start page");
            return null;
        }
    }

    /**
     * Downloads the start page's images that are not on the device yet, then tells the start page.
     */
    private void downloadStartPageMedia(StartPageData data, String checksum) {
        // The background and top bar image names, with nulls removed. The list is built on the
        // calling thread; the downloads run in the background.
        List<String> names = new ArrayList<>(Arrays.asList(data.getBackgroundImage(), data.getTopBar().getImage()));
        names.removeIf(Objects::isNull);
        Dispatch.async.bg(() -> {
            boolean downloaded = false;
            for (String name : names) {
                // One directory per checksum: a new checksum downloads everything again, and files
                // already there are skipped. The name is appended to the directory path as it is.
                File file = new File(StorageUtils.getStartpageDir(checksum) + name);
                try {
                    if (!file.exists()) {
                        DownloadMediaJob.download(name, file);
                        // Set only when the download returned without throwing; a failed image is
                        // logged and the others still go on.
                        downloaded = true;
                    }
                } catch (IOException e) {
                    Timber.e(e, "Start page image %s", name);
                }
            }
            // The view model is told once, and only when at least one file was fetched.
            if (downloaded) viewModel.startPageMediaUpdated();
        });
    }

    /**
     * Fetches the title groups of the titles and their newest issues, then has the start page's
     * components reload. The title listeners are told again once new groups are stored: title
     * group sources read the stored groups when the titles change.
     */
    private void fetchIssueLists() {
        List<Title> titles = new ArrayList<>(TitleCache.getTitles().values());
        // With no cached titles, nothing is fetched and no reload event is posted.
        if (titles.isEmpty()) return;
        // onlineOnly, so the offline callback has nothing to do; run() is called here, before the
        // issue list request is posted.
        new FetchTitleGroupsJob(titles, FetchTitleGroupsJob.Mode.onlineOnly) {
            @Override
            public void onFetchedOffline(List<TitleGroup> titleGroups) {
            }

            @Override
            public void onFetchedOnline(List<TitleGroup> titleGroups) {
                // Setting the same titles again is what tells the title listeners; skipped when no
                // groups came back.
                if (!titleGroups.isEmpty()) TitleCache.setTitles(new ArrayList<>(TitleCache.getTitles().values()));
            }

            @Override
            public void onError(Throwable throwable) {
            }
        }.run();
        // Title ids are read from the cache again, after the group fetch. onDone ignores which
        // titles succeeded or failed: components reload either way.
        ApiRequestHandler.postRequest(new FetchIssueListsJob(new ArrayList<>(TitleCache.getTitles().keySet()), 10, null) {
            @Override
            public void onDone(List<Integer> successfulTitles, List<Integer> failedTitles, Map<List<Integer>, Throwable> exceptions) {
                EventBus.getDefault().post(new UpdateComponentsEvent());
            }
        });
    }

    private void removeInstructionsFragment(boolean showTitlePicker) {
        // Marks the first start as done whether or not the fragment is still shown.
        Preferences.setAppStartedBefore();
        Fragment instructions = getSupportFragmentManager().findFragmentById(R.id.instructions_container);
        // Null when no instructions are shown; then only the preference and the picker apply.
        if (instructions != null) {
            getSupportFragmentManager().beginTransaction().remove(instructions).commitAllowingStateLoss();
        }
        if (showTitlePicker) showTitlePicker();
    }

    private void showTitlePicker() {
        // Each call shows a new dialog under the tag "user_title".
        new UserTitlePickerDialog().show(getSupportFragmentManager(), "user_title");
    }

    private void askTransferFavorites(ShowFavoritesEffect effect) {
        // Confirming transfers the titles through the view model; the other button only dismisses.
        new PrenlyDialogBuilder(this, getString(R.string.transfer_favorites_title), getString(R.string.transfer_favorites_message),
                dialog -> {
                    viewModel.transferTitles();
                    dialog.dismiss();
                }, dialog -> dialog.dismiss()).show();
    }
}
