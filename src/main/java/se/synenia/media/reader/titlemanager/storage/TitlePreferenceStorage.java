/*
 * Favourites are stored as a string set of decimal ids, and the chosen title as an int where 0
 * means none. Both are read once, when the object is built, into BehaviorSubjects. The getters
 * therefore return the cached value, and the streams give each new observer the latest value. The
 * synchronized setters write the preferences first and then push the new value, so the cache and
 * the preferences change in the same order. The title list is written separately and does not
 * touch this state.
 */
package se.synenia.media.reader.titlemanager.storage;

import android.content.SharedPreferences;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.BehaviorSubject;
import se.synenia.domain.model.DomainJson;
import se.synenia.domain.model.Title;
import se.synenia.media.reader.titlemanager.model.UserTitleSelection;
import se.synenia.media.reader.utils.Preferences;
import se.synenia.media.reader.utils.StorageUtils;

/**
 * Favourites and the chosen title in the app's preferences; the title list in the app's titles
 * file (where the title cache is loaded from).
 */
public class TitlePreferenceStorage implements TitleStorage {
    private static final String KEY_FAVORITE_TITLES = "favorite_titles";
    private static final String KEY_USER_TITLE_ID = "user_title_id";

    /**
     * Field initialisers read the preferences during construction, so Preferences must already be
     * usable when this class is created.
     */
    private final BehaviorSubject<Set<Integer>> favorites = BehaviorSubject.createDefault(readFavorites());
    private final BehaviorSubject<UserTitleSelection> userTitle = BehaviorSubject.createDefault(readUserTitle());

    private static SharedPreferences preferences() {
        return Preferences.getPreferences();
    }

    private static Set<Integer> readFavorites() {
        Set<Integer> ids = new HashSet<>();
        // A stored set {"3", "17"} becomes {3, 17}; an entry that is not a decimal int makes
        // parseInt throw during construction.
        for (String id : preferences().getStringSet(KEY_FAVORITE_TITLES, Collections.emptySet())) {
            ids.add(Integer.parseInt(id));
        }
        // Read-only, so callers of getFavoriteTitles cannot change the cached set.
        return Collections.unmodifiableSet(ids);
    }

    private static UserTitleSelection readUserTitle() {
        int titleId = preferences().getInt(KEY_USER_TITLE_ID, 0);
        // A missing key and a stored 0 both read as NotSelected, which matches setUserTitle
        // writing 0 for NotSelected.
        return titleId == 0 ? new UserTitleSelection.NotSelected() : new UserTitleSelection.SelectedTitle(titleId);
    }

    @Override
    public Observable<Set<Integer>> favoritesStream() {
        // hide() gives out only the Observable, so callers cannot push values into the subject.
        return favorites.hide();
    }

    @Override
    public Set<Integer> getFavoriteTitles() {
        return favorites.getValue();
    }

    @Override
    public synchronized void setFavoriteTitles(Set<Integer> titleIds) {
        Set<String> ids = new HashSet<>();
        for (Integer id : titleIds) {
            ids.add(String.valueOf(id));
        }
        // apply() commits to disk in the background, so the subject below holds the new set before
        // the write finishes.
        preferences().edit().putStringSet(KEY_FAVORITE_TITLES, ids).apply();
        // Copied, so later changes to the caller's set do not reach the cache.
        favorites.onNext(Collections.unmodifiableSet(new HashSet<>(titleIds)));
    }

    @Override
    public UserTitleSelection getUserTitle() {
        return userTitle.getValue();
    }

    @Override
    public synchronized void setUserTitle(UserTitleSelection selection) {
        // NotSelected is stored as 0, which readUserTitle turns back into NotSelected;
        // SelectedTitle(5) is stored as 5.
        int titleId = selection instanceof UserTitleSelection.SelectedTitle
                ? ((UserTitleSelection.SelectedTitle) selection).titleId : 0;
        preferences().edit().putInt(KEY_USER_TITLE_ID, titleId).apply();
        // Emits even when the selection equals the current one; BehaviorSubject does not filter
        // repeats.
        userTitle.onNext(selection);
    }

    @Override
    public Observable<UserTitleSelection> observeUserTitle() {
        return userTitle.hide();
    }

    @Override
    public void saveTitleList(List<Title> titles) throws IOException {
        // Turned into a string by DomainJson's mapper and written through StorageUtils; a failure
        // reaches the caller as IOException.
        StorageUtils.saveTitlesList(DomainJson.mapper.writeValueAsString(titles));
    }
}
