/*
 * Stores the archive title selection in a private preferences file, where each key is a title id
 * and each value is that title's flag. Reading copies every entry into a new map, writing puts the
 * given entries in one batch, and resetting clears the file.
 */
package se.synenia.media.reader.archivefiltermanager;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

import se.synenia.media.reader.activity.SyneniaReaderApplication;

/**
 * Keeps the selection in its own preferences, one boolean per title id.
 */
public class ArchiveFilterManagerImpl implements ArchiveFilterManager {
    /**
     * Opened once per instance through the application context, so the application must already be
     * created.
     */
    private final SharedPreferences preferences =
            SyneniaReaderApplication.getContext().getSharedPreferences("archive_filter", Context.MODE_PRIVATE);

    @Override
    public ArchiveFilterTitles getArchiveFilterTitles() {
        Map<String, Boolean> selection = new HashMap<>();
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            selection.put(entry.getKey(), (Boolean) entry.getValue());
        }
        return new ArchiveFilterTitles(selection);
    }

    @Override
    public void setArchiveFilterTitles(ArchiveFilterTitles titles) {
        SharedPreferences.Editor editor = preferences.edit();
        for (Map.Entry<String, Boolean> entry : titles.getArchiveFilterTitles().entrySet()) {
            editor.putBoolean(entry.getKey(), entry.getValue());
        }
        // One apply commits all titles together; keys not in the map keep their stored value.
        editor.apply();
    }

    @Override
    public void resetIssueFilters() {
        // Removing every key leaves an empty selection, in which all titles count as selected.
        preferences.edit().clear().apply();
    }
}
