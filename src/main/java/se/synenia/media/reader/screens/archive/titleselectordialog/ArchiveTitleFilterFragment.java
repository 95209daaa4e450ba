/*
 * Builds an alert dialog where the user checks archive titles. It shows checkboxes for several
 * titles, or radio buttons when only one may be picked. The list comes from TitleCache, keeping
 * titles visible in the archive and, in filter mode 2, only the user-searchable ones, then sorted.
 * Initial checks come from the selection the filter manager has stored. The click listeners change
 * the `checked` array in place. On OK that array is written back as a map from title id string to
 * checked state, and the listener, if set, is told. Cancel stores nothing.
 */
package se.synenia.media.reader.screens.archive.titleselectordialog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.synenia.domain.model.Title;
import se.synenia.media.reader.archivefiltermanager.ArchiveFilterManager;
import se.synenia.media.reader.archivefiltermanager.ArchiveFilterManagerImpl;
import se.synenia.media.reader.archivefiltermanager.ArchiveFilterTitles;
import se.synenia.media.reader.database.TitleCache;
import se.synenia.media.reader.utils.TitleUtils;

/**
 * Picks the archive's titles (one, with argument "singleTitleSelection"); filter mode 2 lists
 * only searchable titles. OK stores the selection of the listed titles, then tells the listener.
 */
public class ArchiveTitleFilterFragment extends DialogFragment {
    private static final int FILTER_MODE_SEARCHABLE = 2;

    public interface TitlesSelectListener {
        void onTitlesSelected();
    }

    private final ArchiveFilterManager archiveFilterManager = new ArchiveFilterManagerImpl();
    private TitlesSelectListener listener;

    public void setTitlesSelectListener(TitlesSelectListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        boolean onlySearchable = requireArguments().getInt("filtermode") == FILTER_MODE_SEARCHABLE;
        boolean single = requireArguments().getBoolean("singleTitleSelection");
        List<Title> titles = new ArrayList<>();
        for (Title title : TitleCache.getTitles().values()) {
            if (title.isVisibleInArchive() && (!onlySearchable || title.isUserSearchable())) {
                titles.add(title);
            }
        }
        TitleUtils.sortTitles(titles);
        Map<String, Boolean> stored = archiveFilterManager.getArchiveFilterTitles().getArchiveFilterTitles();
        String[] names = new String[titles.size()];
        boolean[] checked = new boolean[titles.size()];
        int firstChecked = -1;
        for (int i = 0; i < titles.size(); i++) {
            names[i] = titles.get(i).getName();
            // A title with no stored entry counts as checked, because only an explicit false
            // unchecks it. Titles the stored map does not yet know therefore start selected.
            checked[i] = !Boolean.FALSE.equals(stored.get(String.valueOf(titles.get(i).getId())));
            // firstChecked ends as the first checked index, or -1 when nothing is checked. Single
            // choice mode uses it as the preselected row.
            if (checked[i] && firstChecked < 0) {
                firstChecked = i;
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                .setTitle(se.synenia.media.reader.base.R.string.action_titles)
                .setNegativeButton(se.synenia.media.reader.base.R.string.cancel, null)
                .setPositiveButton(se.synenia.media.reader.base.R.string.ok, (dialog, which) -> {
                    // The map is built only from the titles listed in this dialog, each keyed by
                    // its id as a string, the same key the stored map was read with above.
                    Map<String, Boolean> selection = new HashMap<>();
                    for (int i = 0; i < titles.size(); i++) {
                        selection.put(String.valueOf(titles.get(i).getId()), checked[i]);
                    }
                    archiveFilterManager.setArchiveFilterTitles(new ArchiveFilterTitles(selection));
                    // With no listener set, OK only stores the selection.
                    if (listener != null) {
                        listener.onTitlesSelected();
                    }
                });
        // select runs before the dialog is built so the array matches the single preselected row.
        // For example, stored checks at 0 and 2 leave only 0 checked. With firstChecked -1, every
        // entry is cleared and the dialog opens with no row chosen.
        if (single) {
            select(checked, firstChecked);
            builder.setSingleChoiceItems(names, firstChecked, (dialog, which) -> select(checked, which));
        } else {
            // The array given as the initial state is the one the listener writes to, so it always
            // mirrors the boxes when OK is pressed.
            builder.setMultiChoiceItems(names, checked, (dialog, which, isChecked) -> checked[which] = isChecked);
        }
        return builder.create();
    }

    /**
     * Leaves only index set. An index outside the array, such as -1, clears every entry.
     */
    private static void select(boolean[] checked, int index) {
        for (int i = 0; i < checked.length; i++) {
            checked[i] = i == index;
        }
    }
}
