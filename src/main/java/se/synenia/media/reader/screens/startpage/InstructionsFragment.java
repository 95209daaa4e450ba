package se.synenia.media.reader.screens.startpage;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import se.synenia.media.reader.R;

/**
 * The first-run page over the start page; its button tells the start page's view model to remove it.
 */
public class InstructionsFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_instructions, container, false);
        view.findViewById(R.id.instructions_continue).setOnClickListener(v ->
                new ViewModelProvider(requireActivity()).get(StartPageViewModel.class).removeInstructionsPage());
        return view;
    }
}
