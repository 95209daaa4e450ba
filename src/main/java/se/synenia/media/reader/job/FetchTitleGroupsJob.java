/*
 * Fetches title groups from the stored JSON file and from the repository, according to a Mode, and
 * hands each list to subclass callbacks. run only posts the work to the API request handler, where
 * the offline read comes first. A non-empty offline result is delivered on a background thread,
 * and online results are delivered on a background thread too. A failure to read the stored file
 * is reported through onError on the main thread.
 */
package se.synenia.media.reader.job;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import se.synenia.domain.model.Title;
import se.synenia.domain.model.TitleGroup;
import se.synenia.domain.model.net.DataResult;
import se.synenia.media.reader.net.apiRequestHandle.ApiRequestHandler;
import se.synenia.media.reader.thread.Dispatch;
import se.synenia.media.reader.utils.ConnectivityUtils;
import se.synenia.media.reader.utils.RepositoryFactory;
import se.synenia.media.reader.utils.StorageUtils;
import se.synenia.media.reader.utils.TitleGroupUtil;

import timber.log.Timber;

public abstract class FetchTitleGroupsJob implements Runnable {
    private static final String TAG = FetchTitleGroupsJob.class.getSimpleName();

    /**
     * onlineOnly skips the stored file, offlineOnly skips the network, all does both, and
     * tryOfflineElseOnline goes online only when the stored file gives no groups.
     */
    public enum Mode {
        onlineOnly, offlineOnly, tryOfflineElseOnline, all
    }

    private Mode mode;
    private List<Title> titles;

    public FetchTitleGroupsJob(List<Title>  titles, Mode mode) {
        this.titles = titles;
        this.mode = mode;
    }

    @Override
    public String toString() {
        return TAG;
    }

    @Override
    public void run() {
        ApiRequestHandler.postRequest(this::runFetchAndDeliver);
    }

    private void runFetchAndDeliver() {
        if (mode != Mode.onlineOnly) {
            List<TitleGroup> groups = fetchGroupsOffline(titles);
            if (groups != null && !groups.isEmpty()) {
                if (mode == Mode.tryOfflineElseOnline) {
                    // Switching the mode here is what makes the online step below skip; the field
                    // stays changed for any later run of the same instance.
                    mode = Mode.offlineOnly;
                }
                Dispatch.async.bg(() -> deliverOfflineGroups(groups));
            }
        }

        if (mode != Mode.offlineOnly) {
            List<TitleGroup> groups = fetchGroupsOnline(titles);
            if (groups != null) {
                Dispatch.async.bg(() -> deliverOnlineGroups(groups));
            }
        }
    }

    private List<TitleGroup> fetchGroupsOffline(List<Title> titles) {
        List<TitleGroup> localTitleGroups = new ArrayList<>();
        try {
            String jsonTitleGroups = StorageUtils.loadTitleGroupList();
            if (jsonTitleGroups == null || jsonTitleGroups.isEmpty()) {
                return localTitleGroups;
            }

            // A null title list picks the reader that parses groups without matching them to
            // titles.
            if (titles == null) {
                localTitleGroups = TitleGroupUtil.INSTANCE.readJsonListWithoutTitles(jsonTitleGroups);
            } else {
                localTitleGroups = TitleGroupUtil.INSTANCE.readJsonList(jsonTitleGroups, titles);
            }
        } catch (Exception e) {
            final String message = "Title group file not found: " + e.getMessage();
            Log.e(TAG, message, e);
            // After reporting the error, the method returns the empty list it started with, so
            // runFetchAndDeliver delivers nothing offline.
            Dispatch.async.main(() -> deliverOfflineError(e));
        }
        return localTitleGroups;
    }

    private List<TitleGroup> fetchGroupsOnline(List<Title> titles) {
        List<TitleGroup> onlineTitleGroups = new ArrayList<>();
        // Offline, no request is made and the empty list is still delivered through
        // onFetchedOnline.
        if (!ConnectivityUtils.isConnectedToInternet()) {
            return new ArrayList<>();
        }
        DataResult<List<TitleGroup>> result = RepositoryFactory.INSTANCE.obtainRepo().requestTitleGroups(titles);
        if (result.indicatesSuccess()) {
            onlineTitleGroups = result.data;
        } else {
            // A failed response is only logged; the caller then gets an empty list through
            // onFetchedOnline, not onError.
            Timber.e(result.error);
        }
        return onlineTitleGroups;
    }

    public abstract void onFetchedOffline(List<TitleGroup> titleGroups);
    public abstract void onFetchedOnline(List<TitleGroup> titleGroups);
    public abstract void onError(Throwable throwable);


    private void deliverOfflineGroups(List<TitleGroup> groups) {
        onFetchedOffline(groups);
    }

    private void deliverOnlineGroups(List<TitleGroup> groups) {
        onFetchedOnline(groups);
    }

    private void deliverOfflineError(Exception e) {
        onError(e);
    }
}
