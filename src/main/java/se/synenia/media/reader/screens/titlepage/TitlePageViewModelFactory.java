package se.synenia.media.reader.screens.titlepage;

import android.app.Application;

import org.jetbrains.annotations.NotNull;

import unnamed.CreationExtras;
import unnamed.Intrinsics;
import unnamed.ViewModel;
import unnamed.ViewModelProvider;
import unnamed.np2;

/**
 * Builds the TitlePageViewModel for one title id. The same application, title id and delegate are
 * reused for every instance.
 */
public final class TitlePageViewModelFactory implements ViewModelProvider.Factory {
    @NotNull
    private final Application application;
    private final int titleId;
    @NotNull
    private final TitlePageViewModel.BillingManagerDelegate billingManagerDelegate;

    public TitlePageViewModelFactory(@NotNull Application application, int titleId, @NotNull TitlePageViewModel.BillingManagerDelegate billingManagerDelegate) {
        Intrinsics.w(application, "application");
        Intrinsics.w(billingManagerDelegate, "billingManagerDelegate");
        this.application = application;
        this.titleId = titleId;
        this.billingManagerDelegate = billingManagerDelegate;
    }

    @Override
    @NotNull
    public <T extends ViewModel> T create(@NotNull Class<T> modelClass) {
        Intrinsics.w(modelClass, "modelClass");
        return (T) new TitlePageViewModel(this.application, this.titleId, this.billingManagerDelegate, null, null, null, 56, null);
    }

    @Override
    @NotNull
    public ViewModel create(@NotNull Class modelClass, @NotNull CreationExtras extras) {
        return np2.a(this, modelClass, extras);
    }
}
