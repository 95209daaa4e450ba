/*
 * Lists a switch for each cached title that is visible in automatic downloads, switched on when
 * the manager's offline set holds its id. Toggling a switch rereads that set, adds or removes the
 * title, and stores the result through the manager. It then registers the device for silent pushes
 * on the new set, or unregisters when the set is empty.
 */
package se.synenia.media.reader.screens.settings.automaticdownload;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Switch;

import java.util.Set;

import se.synenia.domain.model.Title;
import se.synenia.media.reader.R;
import se.synenia.media.reader.automaticdownloadmanager.AutomaticDownloadManager;
import se.synenia.media.reader.automaticdownloadmanager.AutomaticDownloadManagerImpl;
import se.synenia.media.reader.automaticdownloadmanager.storage.AutomaticDownloadPreferenceStorage;
import se.synenia.media.reader.database.TitleCache;
import se.synenia.media.reader.pushmessages.PushDispatcherInstanceHolder;
import se.synenia.media.reader.pushmessages.PushMessagesDispatcher;
import se.synenia.media.reader.screens.settings.SettingsPageActivity;
import se.synenia.media.reader.utils.RepositoryFactory;

/**
 * Chooses the titles whose new issues are downloaded automatically: the content server sends the
 * device a silent push for each new issue of those titles.
 */
public class AutomaticDownloadsActivity extends SettingsPageActivity {
    private final AutomaticDownloadManager manager = new AutomaticDownloadManagerImpl(new AutomaticDownloadPreferenceStorage());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_automatic_downloads, R.string.settings_automatic_downloads);
        ViewGroup list = findViewById(R.id.title_list);
        // Read once here for the starting switch states; each later toggle reads the set again in
        // setAutomaticDownload.
        Set<Integer> offlineTitles = manager.getOfflineTitles();
        for (Title title : TitleCache.getTitles().values()) {
            if (title.isVisibleInAutomaticDownloads()) {
                Switch row = (Switch) getLayoutInflater().inflate(R.layout.item_automatic_download, list, false);
                row.setText(title.getName());
                row.setChecked(offlineTitles.contains(title.getId()));
                row.setOnCheckedChangeListener((view, checked) -> setAutomaticDownload(title.getId(), checked));
                list.addView(row);
            }
        }
    }

    private void setAutomaticDownload(int titleId, boolean on) {
        // Read again on each toggle so that titles stored by earlier switches stay in; with {3}
        // stored, turning on 5 stores and registers {3, 5}.
        Set<Integer> titles = manager.getOfflineTitles();
        if (on) {
            titles.add(titleId);
        } else {
            titles.remove(titleId);
        }
        manager.registerAutomaticDownload(titles);
        PushMessagesDispatcher push = PushDispatcherInstanceHolder.Companion.pushMessagesDispatcher(RepositoryFactory.INSTANCE.obtainRepo());
        // An empty set unregisters entirely instead of registering for no titles, so turning off
        // the last title stops the silent pushes.
        if (titles.isEmpty()) {
            push.unRegisterFromSilentPushes();
        } else {
            push.registerForSilentPushes(titles);
        }
    }
}
