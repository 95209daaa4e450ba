/*
 * Loads the title list from the stored JSON file and from the server, delivering each to subclass
 * callbacks on the main thread. run reads the file first and delivers a non-empty result unless
 * forceOnline is set. It then posts the online fetch to the API request handler, except when it is
 * itself running on the main thread. The sync flag chooses synchronous or asynchronous main-thread
 * dispatch for title deliveries, while errors are always dispatched asynchronously. Every failure
 * path returns an empty list, so onFetchedOnline can receive an empty list after onError.
 */
package se.synenia.media.reader.job;

import android.os.Looper;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.synenia.domain.model.Title;
import se.synenia.domain.model.net.DataResult;
import se.synenia.domain.model.net.jsonrpc.TitlesRequestParams;
import se.synenia.media.reader.net.apiRequestHandle.ApiRequestHandler;
import se.synenia.media.reader.thread.Dispatch;
import se.synenia.media.reader.titlemanager.TitleManager;
import se.synenia.media.reader.titlemanager.TitleManagerImpl;
import se.synenia.media.reader.titlemanager.model.UserTitleSelection;
import se.synenia.media.reader.utils.ConnectivityUtils;
import se.synenia.media.reader.utils.StorageUtils;

import timber.log.Timber;

public abstract class FetchTitlesJob implements Runnable {
    private static final String TAG = FetchTitlesJob.class.getSimpleName();

    public enum ErrorReason {
        WRITING_TO_FILE_FAILED,
        FILE_NOT_FOUND;
    }

    private boolean sync;
    private boolean forceOnline;
    private TitleManager titleManager;

    public FetchTitlesJob(Boolean forceOnline, boolean sync) {
        this.titleManager = TitleManagerImpl.getInstance();
        // A null forceOnline is treated as false.
        this.forceOnline = forceOnline == null ? false : forceOnline;
        this.sync = sync;
    }

    @Override
    public void run() {
        final List<Title> titlesOffline = fetchOffline();
        // An empty offline list is not delivered, so a missing or empty file produces no
        // onFetchedOffline call.
        if (!forceOnline && titlesOffline != null && !titlesOffline.isEmpty()) {
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    onFetchedOffline(titlesOffline);
                }
            });
        }
        // no server check when called on the main thread
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return; // exit silently, we don't want to crash here
        }

        // download titles async to this thread
        ApiRequestHandler.postRequest(this::runOnlineFetch);
    }

    @Override
    public String toString() {
        return TAG;
    }

    private List<Title> fetchOffline() {
        try {
            // keeps the FileNotFoundException catch valid for callees that don't declare it
            if (false) {
                throw (FileNotFoundException) null;
            }
            String jsonTitles = StorageUtils.loadTitlesList();
            if (jsonTitles == null || jsonTitles.isEmpty()) {
                return new ArrayList<>();
            }
            return Title.readJsonList(jsonTitles);
        } catch (FileNotFoundException e) {
            // The missing file and other failures reach onError by separate paths, both
            // asynchronously on the main thread, and both leave the method returning an empty
            // list.
            Timber.e(e, "Titles file not found");
            Dispatch.async.main(() -> deliverMissingFileError(e));

        } catch (Exception e) {
            Timber.e(e);
            Dispatch.async.main(() -> deliverOfflineException(e));
        }

        return new ArrayList<>();
    }

    private List<Title> fetchOnline() {
        // Offline, no request is made, and runOnlineFetch still passes the empty list to
        // onFetchedOnline.
        if (!ConnectivityUtils.isConnectedToInternet())
            return new ArrayList<>();
        try {
            UserTitleSelection userTitleSelection = titleManager.getUserTitle();
            TitlesRequestParams.Builder builder = new TitlesRequestParams.Builder();
            if (userTitleSelection instanceof UserTitleSelection.SelectedTitle) {
                builder.setPreferredTitleId(((UserTitleSelection.SelectedTitle) userTitleSelection).titleId);
            }

            List<Title> titles;
            // blockingFirst waits on the API-handler thread for the first result; the user's
            // current title selection is passed with the request.
            DataResult<List<Title>> result = TitleManagerImpl.getInstance().requestTitles(userTitleSelection).blockingFirst();
            if (result.indicatesSuccess()) {
                titles = result.getData();
            } else {
                Timber.e(result.error);
                // The failure goes to onError, and the empty list returned here still reaches
                // onFetchedOnline.
                Dispatch.async.main(() -> deliverOnlineError(result.error));
                return new ArrayList<>();
            }
            return titles;
        } catch (Exception e) {
            Timber.e(e);
            Dispatch.async.main(() -> deliverOnlineException(e));
            return new ArrayList<>();
        }
    }

    private Map<String, Boolean> createArchiveFilterMap(List<Title> titles) {
        final Map<String, Boolean> titleMap = new HashMap<>();
        for (final Title title : titles) {
            titleMap.put(String.valueOf(title.getId()), title.getPreselectedInArchive());
        }
        return titleMap;
    }

    /**
     * Runs on the thread given by ApiRequestHandler.postRequest; only the delivery moves to the
     * main thread, through runOnMain.
     */
    private void runOnlineFetch() {
        final List<Title> onlineTitles = fetchOnline();
        if (onlineTitles != null) {
            runOnMain(() -> deliverOnlineTitles(onlineTitles));
        }
    }

    private void deliverMissingFileError(FileNotFoundException exception) {
        onError(exception);
    }

    private void deliverOfflineException(Exception e) {
        onError(e);
    }

    private void deliverOnlineError(Throwable error) {
        onError(error);
    }

    private void deliverOnlineException(Exception e) {
        onError(e);
    }

    private void deliverOnlineTitles(List<Title> titles) {
        onFetchedOnline(titles);
    }

    public abstract void onFetchedOffline(List<Title> titles);

    public abstract void onFetchedOnline(List<Title> titles);

    public abstract void onError(Throwable throwable);

    /**
     * Picks Dispatch.sync or Dispatch.async by the sync flag for the main-thread hand-off.
     */
    private void runOnMain(Runnable runnable) {
        (sync ? Dispatch.sync : Dispatch.async).main(runnable);
    }
}
