/*
 * Shows the user's preferred-title choices as a list, either as a bottom sheet dialog or as an
 * embedded fragment, and closes once a choice is saved. The view model and adapter are created in
 * onCreate, the list and header are wired in onViewCreated, and the streams are subscribed in
 * onResume, so that order must hold. Title clicks go from the adapter to the view model, which
 * answers with a new title list, a close event that dismisses the sheet, or an error text shown as
 * a toast.
 */
package se.synenia.media.reader.screens.usertitlepicker;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.Locale;

import se.synenia.media.reader.R;
import se.synenia.media.reader.fragment.RxBottomSheetDialogFragment;
import se.synenia.media.reader.screens.usertitlepicker.adapter.TitleAdapter;
import se.synenia.media.reader.utils.CustomContentCollectionUtil;

import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.viewmodel.CreationExtras;

import autodispose2.AutoDispose;

public class UserTitlePickerDialog extends RxBottomSheetDialogFragment {

    private UserTitlePickerViewModel viewModel;
    private TitleAdapter adapter;

    @Nullable @Override public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                                                @Nullable Bundle savedInstanceState) {

        // getDialog() is non-null only when the fragment is shown as a dialog, which selects the
        // dialog layout; when it is embedded directly the fragment layout is used instead.
        int layoutId = getDialog() != null ? R.layout.dialog_user_title_picker : R.layout.fragment_user_title_picker;
        return inflater.inflate(layoutId, container, false);
    }

    /**
     * Runs on every resume, so the subscriptions are made again each time and are bound to scope
     * through AutoDispose.
     */
    @CallSuper @Override public void onResume() {
        super.onResume();

        viewModel.closePageEffect.to(AutoDispose.autoDisposable(scope))//
             .subscribe(this::handleClosePageEffect);

        viewModel.titlesFlow.to(AutoDispose.autoDisposable(scope))//
             .subscribe(this::updateTitles);

        viewModel.errorStream.to(AutoDispose.autoDisposable(scope)) //
             .subscribe(this::toast);

        adapter.titleClickFlow.to(AutoDispose.autoDisposable(scope)) //
               .subscribe(this::handleTitleClicked);
    }

    @Override public CreationExtras getDefaultViewModelCreationExtras() {
        return CreationExtras.Empty.INSTANCE;
    }

    @Override public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Scoped to this fragment, so the same view model and its streams are kept across
        // configuration changes.
        viewModel = new ViewModelProvider(this).get(UserTitlePickerViewModel.class);
        // Created here, before onViewCreated and onResume, because both of them use it.
        adapter = new TitleAdapter();
    }

    @Override public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        RecyclerView titleList = view.findViewById(R.id.title_list);
        titleList.setAdapter(adapter);

        TextView titleLabel = view.findViewById(R.id.title_label);

        Configuration config = getResources().getConfiguration();
        Locale locale = config.locale;

        // The header text is looked up by key for the current locale, with the bundled
        // choose_title string as the fallback.
        String changeTitle =
                CustomContentCollectionUtil.INSTANCE.getString("text_select_preferred_title_header",
                        getString(se.synenia.media.reader.base.R.string.choose_title), locale);
        titleLabel.setText(changeTitle);
    }

    private void handleTitleClicked(UserTitlePickerViewModel.DisplayTitle title) {
        viewModel.titleClicked(title);
    }

    private void handleClosePageEffect(Object unused) {
        close();
    }

    private void close() {
        dismiss();
    }

    private void toast(String text) {
        Context context = getContext();
        // There is no context once the fragment is detached, so the message is dropped.
        if (context == null) return;

        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    private void updateTitles(List<UserTitlePickerViewModel.DisplayTitle> titles) {
        adapter.setItems(titles);
        // setItems only swaps the list reference, so this full refresh is what redraws the rows
        // and their check marks.
        adapter.notifyDataSetChanged();
    }
}
