/*
 * Builds TitlePageViewModel instances for one title id and passes in the application, the billing
 * delegate and the singleton title, issue and app configuration managers. ViewModelProvider calls
 * create only when its store has no model for the requested key yet.
 */
package se.synenia.media.reader.screens.titlepage;

import android.app.Application;

import org.jetbrains.annotations.NotNull;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import kotlin.jvm.internal.Intrinsics;

import se.synenia.media.reader.appconfigurationmanager.AppConfigurationManager;
import se.synenia.media.reader.issuemanager.PrenlyIssueManager;
import se.synenia.media.reader.titlemanager.TitleManagerImpl;

public final class TitlePageViewModelFactory implements ViewModelProvider.Factory {
    @NotNull
    private final Application application;
    private final int titleId;
    @NotNull
    private final TitlePageViewModel.BillingManagerDelegate billingManagerDelegate;

    public TitlePageViewModelFactory(@NotNull Application application, int titleId, @NotNull TitlePageViewModel.BillingManagerDelegate billingManagerDelegate) {
        Intrinsics.checkNotNullParameter(application, "application");
        Intrinsics.checkNotNullParameter(billingManagerDelegate, "billingManagerDelegate");
        this.application = application;
        this.titleId = titleId;
        this.billingManagerDelegate = billingManagerDelegate;
    }

    @Override
    @NotNull
    public <T extends ViewModel> T create(@NotNull Class<T> modelClass) {
        Intrinsics.checkNotNullParameter(modelClass, "modelClass");
        // The requested modelClass is only null-checked, and a TitlePageViewModel is always
        // returned through an unchecked cast to T; asking this factory for any other class fails
        // at the caller's use site.
        return (T) new TitlePageViewModel(this.application, this.titleId, this.billingManagerDelegate,
                TitleManagerImpl.getInstance(), PrenlyIssueManager.getInstance(), AppConfigurationManager.getInstance());
    }
}
