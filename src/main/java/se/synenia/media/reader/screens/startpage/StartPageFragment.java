/*
 * Hosts the start page view inside StartPageActivity, filling it from the activity's start page
 * data and checksums, and swaps it for a connection error view when offline. onAttach keeps the
 * activity and onCreate takes the activity-scoped StartPageViewModel. Inflating the view makes the
 * first init attempt, and onViewCreated finds the title picker views that the later subscriptions
 * change. Flows subscribed in onStart and onResume drive re-initialisation, media and thumbnail
 * refreshes and the title picker, while event bus handlers clear the page on connection loss and
 * ask before deleting a downloaded issue.
 */
package se.synenia.media.reader.screens.startpage;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.concurrent.TimeUnit;

import se.synenia.domain.model.IssueInfo;
import se.synenia.domain.model.StartPageData;
import se.synenia.media.reader.R;
import se.synenia.media.reader.activity.StartPageActivity;
import se.synenia.media.reader.databinding.DialogConnectionErrorBinding;
import se.synenia.media.reader.databinding.FragmentStartPageBinding;
import se.synenia.media.reader.event.StartPageAskRemoveIssueEvent;
import se.synenia.media.reader.event.net.NoInternetCause;
import se.synenia.media.reader.event.net.NoInternetConnectionEvent;
import se.synenia.media.reader.fragment.BaseFragment;
import se.synenia.media.reader.issuemanager.IssueManager;
import se.synenia.media.reader.issuemanager.PrenlyIssueManager;
import se.synenia.media.reader.job.DeleteOldStartPagesJob;
import se.synenia.media.reader.screens.ConnectionErrorViewUtil;
import se.synenia.media.reader.screens.usertitlepicker.UserTitlePickerDialog;
import se.synenia.media.reader.thread.Dispatch;
import se.synenia.media.reader.thread.EventBus;
import se.synenia.media.reader.utils.ConnectivityUtils;
import se.synenia.media.reader.utils.PrenlyDialogBuilder;
import se.synenia.media.reader.widget.startpage.HideSwipeToRefreshEvent;
import se.synenia.media.reader.widget.startpage.StartPageView;
import se.synenia.media.reader.widget.startpage.UpdateBannerImageEvent;

import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.viewmodel.CreationExtras;

import autodispose2.AutoDispose;
import com.jakewharton.rxbinding4.view.RxView;
import timber.log.Timber;

public class StartPageFragment extends BaseFragment {
    private static final String TAG = StartPageFragment.class.getSimpleName();

    /**
     * Stays null until onCreateView, and the null checks below skip work before that point.
     */
    private StartPageView startPageView = null;
    /**
     * Kept so that every later re-initialisation passes the same restored state to the start page
     * view.
     */
    private Bundle       savedInstanceState = null;
    private StartPageActivity activity;
    /**
     * The base for the 30 minute refresh check in onResume. It is reset in onCreate and whenever
     * that check triggers a fetch.
     */
    private long         lastTimeUpdated = System.currentTimeMillis();
    public FragmentStartPageBinding binding;
    private View userTitlePickerButton;
    private View buttonStartMargin;
    private StartPageViewModel viewModel;

    @Override
    public CreationExtras getDefaultViewModelCreationExtras() {
        // Empty extras, so this fragment's own default extras carry no arguments or saved-state
        // entries.
        return CreationExtras.Empty.INSTANCE;
    }

    public static StartPageFragment newInstance() {
        return new StartPageFragment();
    }

    /**
     * Runs when updateStartPageFlow emits, and builds the view again from the activity's current
     * data.
     */
    public void updateStartPage() {
        tryToInitialize();
    }

    public void startPageMediaUpdated() {
        // The banner event is posted even before the view exists, while the view itself is only
        // told when it has been created.
        EventBus.getDefault().post(new UpdateBannerImageEvent());

        if (startPageView != null) {
            startPageView.setDownloadedstartpageMedia();
        }
    }

    public void reloadThumbnailsIfNeeded() {
        // There is no null check here, so this must only run after onCreateView has set
        // startPageView.
        startPageView.reloadThumbnailsIfNeeded();
    }

    /**
     * Used with call(), so the callback only runs while an activity is attached.
     */
    public interface ActivityVoidCallback {
        void run(StartPageActivity activity);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any other host is only logged and activity stays null, so every call() does nothing and
        // onCreate fetches no view model.
        if (context instanceof StartPageActivity) {
            activity = (StartPageActivity) context;
        } else {
            Timber.e("Start page fragment must attach to StartPageActivity");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.savedInstanceState = savedInstanceState;

        lastTimeUpdated = System.currentTimeMillis();
        if (activity == null) return;
        // Scoped to the activity, so this fragment shares one StartPageViewModel instance with the
        // activity and anything else that uses that scope.
        viewModel = new ViewModelProvider(activity).get(StartPageViewModel.class);
    }

    private final IssueManager issueManager = PrenlyIssueManager.getInstance();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = FragmentStartPageBinding.inflate(inflater, container, false);
        startPageView = binding.getRoot();
        // Runs before onViewCreated. When offline, the error is shown on binding.noInternetHolder,
        // which exists because binding was set on the line above.
        tryToInitialize();
        return startPageView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupConnectionErrorView();
        // Looked up here because the onStart and onResume subscriptions change the visibility of
        // these views.
        userTitlePickerButton = view.findViewById(R.id.user_title_picker_button);
        buttonStartMargin = view.findViewById(R.id.button_start_margin);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        startPageView.destroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        startPageView.onDetach();
        // After this, every call() is skipped until the fragment is attached again.
        activity = null;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        startPageView.onSaveInstanceState(outState);
    }

    private void call(ActivityVoidCallback callback) {
        if (activity != null) {
            callback.run(activity);
        }
    }

    @Override
    public void onResume() {
        viewModel.startPageScreenResumed();

        // No entries means nothing is shown, as on a first load or after the connection-loss
        // handler cleared them. So the error view is hidden, the refresh spinner shown, and a
        // forced app config fetch requested.
        if (startPageView != null && startPageView.getEntries().size() == 0) {
            hideConnectionErrorView();
            startPageView.showRefresh();
            call(a -> a.setStartPageUpdated(false));
            call(a -> a.fetchAppConfig(true));
        }
        // For example, resuming 31 minutes after the last update gives 1,860,000 ms, which is more
        // than 1,800,000 ms, so the config is fetched and the timer starts again.
        if ((System.currentTimeMillis() - lastTimeUpdated > TimeUnit.MINUTES.toMillis(30L))) {
            call(StartPageActivity::fetchAppConfig);
            lastTimeUpdated = System.currentTimeMillis();
        }

        // Throttle clicks so repeated taps on the button are ignored.
        RxView.clicks(userTitlePickerButton).throttleFirst(1, TimeUnit.SECONDS).to(AutoDispose.autoDisposable(scope)).subscribe(v -> {
            viewModel.userTitlePickerClicked();
        });

        // A click only informs the view model, and the dialog opens when the view model emits on
        // this flow.
        viewModel.openUserTitlePickerFlow.to(AutoDispose.autoDisposable(scope)).subscribe(v -> {
            showTitlePickerDialog();
        });

        super.onResume();
    }

    private void showTitlePickerDialog() {
        UserTitlePickerDialog userTitleFragment = new UserTitlePickerDialog();
        userTitleFragment.show(getChildFragmentManager(), "user_title");
    }

    @Override
    public void onStart() {
        super.onStart();

        // These subscriptions start in onStart, and each emission is routed to the matching public
        // method above.
        viewModel.showTitlePicker().to(AutoDispose.autoDisposable(scope)).subscribe(v -> {
            // Visibility is applied whenever the view model emits.
            applyTitlePickerVisibility(v);
        });

        viewModel.updateStartPageFlow.to(AutoDispose.autoDisposable(scope)).subscribe(v -> {
            updateStartPage();
        });

        viewModel.startPageMediaUpdatedFlow.to(AutoDispose.autoDisposable(scope)).subscribe(v -> {
            startPageMediaUpdated();
        });

        viewModel.reloadThumbnailsIfNeededFlow.to(AutoDispose.autoDisposable(scope)).subscribe(v -> {
            reloadThumbnailsIfNeeded();
        });
    }

    /**
     * Initializes the start page view from the activity's start page data and removes
     * old start pages, or shows the connection error view when there is no internet.
     */
    private void tryToInitialize() {
        // The connectivity check comes first, so when offline the error view is shown even if the
        // activity already holds start page data.
        if (!ConnectivityUtils.isConnectedToInternet()) {
            showConnectionErrorView(NoInternetCause.NO_INTERNET, binding.noInternetHolder);
            return;
        }
        if (startPageView != null && activity != null) {
            StartPageData startPageData = activity.getStartPageData();
            String checksum = activity.getStartPageChecksum();
            String checksumWithUserTitles = activity.getStartPageWithTitlesChecksum();
            // Both the data and the base checksum are required. The checksum with user titles is
            // passed on even if it is null.
            if (startPageData != null && checksum != null) {
                startPageView.init(
                    checksum,
                    checksumWithUserTitles,
                    startPageData,
                    savedInstanceState
                );
                // Started only after a successful init, with the checksum of the page just shown.
                new DeleteOldStartPagesJob(checksum).execute();
            }
        }
    }

    public void onEventMainThread(StartPageAskRemoveIssueEvent event) {
        // Events arriving before the view exists are ignored.
        if (startPageView == null) return;
        openRemoveIssueDialog(event.issueInfo);
    }

    private void openRemoveIssueDialog(IssueInfo issueInfo) {
        // Without a context, getString and the dialog cannot be used, so the request is dropped.
        if (getContext() == null) {
            return;
        }
        PrenlyDialogBuilder dialog = new PrenlyDialogBuilder(
                activity,
                getString(se.synenia.media.reader.base.R.string.archive_delete_issue),
                getString(se.synenia.media.reader.base.R.string.archive_delete_issue_sub),
                (d) -> {
                    // Only the confirm action deletes the download, and the cancel action does
                    // nothing.
                    issueManager.deleteDownloadedIssue(issueInfo.getIdentifier());
                    d.dismiss();
                }, (d) -> {});
        dialog.setOkButtonContentDescription(getString(se.synenia.media.reader.base.R.string.ok_delete_download));
        dialog.show();
    }

    private void setupConnectionErrorView() {
    }

    private void showConnectionErrorView(NoInternetCause cause, DialogConnectionErrorBinding noInternetBinding) {
        if (startPageView == null) return;

        // Posted to the main thread, and skipped when the error view is already visible, so
        // repeated offline signals do not rebuild it.
        Dispatch.async.main(() -> { if (noInternetBinding.getRoot().getVisibility() != View.VISIBLE) displayConnectionError(cause, noInternetBinding); });
    }

    public void onEventMainThread(NoInternetConnectionEvent noInternetConnectionEvent) {
        // Make sure all UI elements are no longer rendered.
        if (this.startPageView != null) {
            this.startPageView.viewRefreshed();
            ((LinearLayout) this.startPageView.findViewById(R.id.content_layout)).removeAllViewsInLayout();
            this.startPageView.clearEntries();
        }

        showConnectionErrorView(noInternetConnectionEvent.cause, binding.noInternetHolder);
    }

    public void onEventMainThread(HideSwipeToRefreshEvent hideSwipeToRefreshEvent) {
        if (startPageView != null)
            startPageView.viewRefreshed();
    }

    private void hideNoInternetHolder() {
        startPageView.findViewById(R.id.no_internet_holder).setVisibility(View.GONE);
    }

    private void displayConnectionError(NoInternetCause cause, DialogConnectionErrorBinding noInternetBinding) {
        // When detached, 0 is passed as the tab bar colour.
        int tabBarColor = activity != null ? activity.getTabBarTintColor() : 0;
        ConnectionErrorViewUtil.INSTANCE.displayConnectionErrorView(
                cause, noInternetBinding, v -> openMyContent(v), v -> handleRetry(v), tabBarColor
        );
    }

    private void handleRetry(View view) {
        // A retry forces an app config fetch, which updates the start page (showing the error view
        // again while offline), and hides the error view right away, without waiting for the result.
        call(a -> a.setStartPageUpdated(false));
        call(a -> a.fetchAppConfig(true));
        hideConnectionErrorView();
    }
    /**
     * Does nothing when detached.
     */
    private void openMyContent(View view) {
        if (activity != null) {
            activity.openMyContentTab();
        }
    }

    private void hideConnectionErrorView() {
        if (startPageView == null) return;

        // Posted to the main thread, like showing the error, so both happen in the order they were
        // requested.
        Dispatch.async.main(() -> hideNoInternetHolder());
    }

    private void applyTitlePickerVisibility(Boolean show) {
        // When shown, the margin view is INVISIBLE and still takes up its space. When hidden, both
        // views are GONE so neither takes any space.
        if (show) {
            userTitlePickerButton.setVisibility(View.VISIBLE);
            buttonStartMargin.setVisibility(View.INVISIBLE);
        } else {
            userTitlePickerButton.setVisibility(View.GONE);
            buttonStartMargin.setVisibility(View.GONE);
        }
    }
}
