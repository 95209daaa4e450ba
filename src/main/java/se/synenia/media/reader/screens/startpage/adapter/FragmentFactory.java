package se.synenia.media.reader.screens.startpage.adapter;

import androidx.fragment.app.Fragment;

/**
 * Makes a new fragment for a tab.
 */
public interface FragmentFactory {
    Fragment create();
}
