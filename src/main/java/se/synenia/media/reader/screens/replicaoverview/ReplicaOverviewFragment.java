/*
 * Builds the overview list and wires it to ReplicaOverviewViewModel. The view model is seeded with
 * the host activity's issue and its current spread. Its streams then drive the list items, the
 * bookmark bar's name and arrow states, scrolling to a bookmark, opening a page in the activity,
 * and error snackbars. The two arrow buttons call back into it, and every subscription is tied to
 * the fragment's scope.
 */
package se.synenia.media.reader.screens.replicaoverview;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;

import autodispose2.AutoDispose;

import se.synenia.media.reader.databinding.FragmentReplicaOverviewBinding;
import se.synenia.media.reader.fragment.BaseFragment;
import se.synenia.media.reader.replica.ReplicaActivity;
import se.synenia.media.reader.screens.replicaoverview.adapter.ReplicaOverviewAdapter;
import se.synenia.media.reader.utils.SnackBarHelper;

/**
 * The replica reader's overview: the issue's (and its inserts') spreads by part, the one being
 * read selected; a tapped page opens in the reader.
 */
public class ReplicaOverviewFragment extends BaseFragment {
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FragmentReplicaOverviewBinding binding = FragmentReplicaOverviewBinding.inflate(inflater, container);
        // The fragment only works inside ReplicaActivity; any other host fails on this cast.
        ReplicaActivity activity = (ReplicaActivity) requireActivity();
        ReplicaOverviewViewModel viewModel = new ViewModelProvider(this).get(ReplicaOverviewViewModel.class);
        // This runs on every view creation, passing whichever spread the activity shows at that
        // moment.
        viewModel.setPrimaryIssue(activity.getContextIssue(), activity.getCurrentSpreadPosition());
        ReplicaOverviewAdapter adapter = new ReplicaOverviewAdapter(viewModel);
        binding.overviewList.setLayoutManager(new LinearLayoutManager(requireContext()));
        binding.overviewList.setAdapter(adapter);
        binding.previousBookmark.setOnClickListener(v -> viewModel.previousBookmarkClicked());
        binding.nextBookmark.setOnClickListener(v -> viewModel.nextBookmarkClicked());
        // Each emitted list replaces the adapter's items whole.
        viewModel.itemsStream.to(AutoDispose.autoDisposable(scope)).subscribe(adapter::setItems);
        viewModel.bookmarkStream.to(AutoDispose.autoDisposable(scope)).subscribe(state -> {
            binding.bookmarkName.setText(state.getName());
            // The arrows are enabled only while the view model reports a bookmark before or after
            // the current one.
            binding.previousBookmark.setEnabled(state.getHasBefore());
            binding.nextBookmark.setEnabled(state.getHasAfter());
        });
        // The emitted value is used directly as the adapter position to scroll to.
        viewModel.goToBookmarkEventStream.to(AutoDispose.autoDisposable(scope)).subscribe(binding.overviewList::scrollToPosition);
        viewModel.openReplicaPageStream.to(AutoDispose.autoDisposable(scope)).subscribe(activity::openPage);
        viewModel.errorMessageStream.to(AutoDispose.autoDisposable(scope)).subscribe(effect -> SnackBarHelper.showSnackBar(effect.getMessage()));
        return binding.getRoot();
    }
}
