/*
 * Keeps the title ids as one comma-joined string in the app's shared preferences and splits it
 * back into integers on read.
 */
package se.synenia.media.reader.automaticdownloadmanager.storage;

import java.util.ArrayList;
import java.util.List;

import se.synenia.media.reader.utils.Preferences;

/**
 * The automatic-download titles in the app's preferences, as a comma-separated list of ids.
 */
public class AutomaticDownloadPreferenceStorage implements AutomaticDownloadStorage {
    private static final String KEY_DOWNLOAD_OFFLINE_TITLES = "download_offline_titles";

    @Override
    public List<Integer> getDownloadOfflineTitles() {
        List<Integer> titleIds = new ArrayList<>();
        // Empty pieces are skipped, so a missing key yields an empty list, while "3,7" reads back
        // as [3, 7].
        for (String id : Preferences.getPreferences().getString(KEY_DOWNLOAD_OFFLINE_TITLES, "").split(",")) {
            if (!id.isEmpty()) {
                titleIds.add(Integer.parseInt(id));
            }
        }
        return titleIds;
    }

    @Override
    public void setDownloadOfflineTitles(List<Integer> titleIds) {
        StringBuilder ids = new StringBuilder();
        for (Integer id : titleIds) {
            // A comma goes before every id but the first, so [3, 7] is written as "3,7" with no
            // trailing comma.
            ids.append(ids.length() == 0 ? "" : ",").append(id);
        }
        Preferences.getPreferences().edit().putString(KEY_DOWNLOAD_OFFLINE_TITLES, ids.toString()).apply();
    }
}
