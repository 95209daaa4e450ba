/*
 * Shows the available speech voices as a list with a header row, and makes a tapped voice the
 * active one. The view model is created in onCreate, the top bar, back button and adapter in
 * onViewCreated, and the streams are subscribed in onResume, which depends on both already
 * existing. Each voice list from the view model gets a header added at the front before it reaches
 * the adapter, and clicked voice names go back to the view model.
 */
package se.synenia.media.reader.screens.voiceselect;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.viewmodel.CreationExtras;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import se.synenia.media.reader.base.R;
import se.synenia.media.reader.fragment.BaseFragment;
import se.synenia.media.reader.screens.voiceselect.adapter.VoiceSelectAdapter;
import se.synenia.media.reader.screens.voiceselect.adapter.model.HeaderDisplayObject;
import se.synenia.media.reader.screens.voiceselect.adapter.model.VoiceSelectDisplayObject;
import se.synenia.media.reader.utils.Preferences;

import autodispose2.AutoDispose;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

public class VoiceSelectFragment extends BaseFragment {
    private VoiceSelectViewModel viewModel;
    private VoiceSelectAdapter voiceSelectAdapter;

    @Nullable @Override public View onCreateView(
            @NonNull final LayoutInflater inflater, @Nullable final ViewGroup container,
            @Nullable final Bundle savedInstanceState) {
        return inflater.inflate(se.synenia.media.reader.R.layout.fragment_select_voice, container, false);
    }

    @CallSuper @Override public void onResume() {
        super.onResume();

        // Subscriptions are bound to the fragment's scope through AutoDispose and are made again
        // on each resume.
        viewModel.voiceStream
                .observeOn(AndroidSchedulers.mainThread())
                .to(AutoDispose.autoDisposable(scope))
                .subscribe(this::updateVoices);

        // The adapter emits the name of the clicked voice, which the view model resolves to a
        // Voice.
        voiceSelectAdapter.voiceClickedStream
                .observeOn(AndroidSchedulers.mainThread())
                .to(AutoDispose.autoDisposable(scope))
                .subscribe(this::onVoiceSelected);
    }

    @Override public CreationExtras getDefaultViewModelCreationExtras() {
        return CreationExtras.Empty.INSTANCE;
    }

    @Override public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        viewModel = new ViewModelProvider(this).get(VoiceSelectViewModel.class);
    }
    private View topBar;

    @Override public void onViewCreated(@NonNull final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        topBar = view.findViewById(se.synenia.media.reader.R.id.top_bar);
        setupTopBar();

        // Back closes the whole activity, not only this fragment.
        view.findViewById(se.synenia.media.reader.R.id.back_button).setOnClickListener(this::onBackClick);

        final RecyclerView voiceList = view.findViewById(se.synenia.media.reader.R.id.voice_list);
        // Created here rather than in onCreate, so a fresh adapter is attached each time the view
        // is rebuilt.
        voiceSelectAdapter = new VoiceSelectAdapter();
        voiceList.setAdapter(voiceSelectAdapter);
    }

    private void onVoiceSelected(String voiceName) {
        viewModel.selectVoice(voiceName);
    }

    private void onBackClick(View view) {
        requireActivity().finish();
    }

    private void setupTopBar() {
        // The colour comes from stored preferences and is applied once when the view is created.
        topBar.setBackgroundColor(Preferences.getTopbarColor());
    }

    private void updateVoices(List<VoiceSelectDisplayObject> voiceSelectDisplayObjects) {
        // Add header
        voiceSelectDisplayObjects.add(
                0, new HeaderDisplayObject(getString(R.string.choose_which_voice_to_use_for_speech_synthesis)));
        voiceSelectAdapter.setItems(voiceSelectDisplayObjects);
    }
}
