package se.synenia.media.reader.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import se.synenia.domain.model.Title;
import se.synenia.media.reader.job.FetchTitlesJob;
import se.synenia.media.reader.net.apiRequestHandle.ApiRequestHandler;
import se.synenia.media.reader.thread.EventBus;
import se.synenia.media.reader.utils.StorageUtils;

import timber.log.Timber;

/**
 * The titles the app knows, by id, in the server's order.
 */
public final class TitleCache {
    public interface TitlesChangeListener {
        /** Gets its own copy of the new titles. */
        void onTitlesChanged(List<Title> titles);
    }

    public interface UpdateListener {
        void onUpdated(List<Title> previous, List<Title> current);
    }

    private static volatile Map<Integer, Title> titles = Collections.emptyMap();
    private static final List<TitlesChangeListener> listeners = new CopyOnWriteArrayList<>();

    private TitleCache() {
    }

    /**
     * @return an unmodifiable snapshot
     */
    public static Map<Integer, Title> getTitles() {
        return titles;
    }

    public static Title getTitle(int titleId) {
        return titles.get(titleId);
    }

    public static void setTitles(List<Title> newTitles) {
        Map<Integer, Title> map = new LinkedHashMap<>();
        for (Title title : newTitles) {
            map.put(title.getId(), title);
        }
        titles = Collections.unmodifiableMap(map);
        for (TitlesChangeListener listener : listeners) {
            listener.onTitlesChanged(new ArrayList<>(newTitles));
        }
        EventBus.getDefault().post(new TitleListUpdatedEvent());
    }

    public static void addListener(TitlesChangeListener listener) {
        listeners.add(listener);
    }

    public static void removeListener(TitlesChangeListener listener) {
        listeners.remove(listener);
    }

    /**
     * Takes the titles last saved on the device (none when nothing is saved).
     */
    public static void load() {
        try {
            String json = StorageUtils.loadTitlesList();
            setTitles(json == null ? Collections.emptyList() : Title.readJsonList(json));
        } catch (Exception e) {
            Timber.e(e, "Stored titles unreadable");
        }
    }

    /**
     * Takes the saved titles (unless forceOnline), then the server's (the title manager puts them
     * here); the listener then gets the titles before and after, on the main thread.
     */
    public static void update(boolean forceOnline, UpdateListener listener) {
        List<Title> previous = new ArrayList<>(titles.values());
        // Off the main thread: the job asks the server only from another thread.
        ApiRequestHandler.postRequest(new FetchTitlesJob(forceOnline, false) {
            @Override
            public void onFetchedOffline(List<Title> savedTitles) {
                setTitles(savedTitles);
            }

            @Override
            public void onFetchedOnline(List<Title> serverTitles) {
                listener.onUpdated(previous, new ArrayList<>(titles.values()));
            }

            @Override
            public void onError(Throwable throwable) {
                // logged by the job
            }
        });
    }
}
