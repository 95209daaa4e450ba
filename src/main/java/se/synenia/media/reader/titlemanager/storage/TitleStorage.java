package se.synenia.media.reader.titlemanager.storage;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import io.reactivex.rxjava3.core.Observable;
import se.synenia.domain.model.Title;
import se.synenia.media.reader.titlemanager.model.UserTitleSelection;

/**
 * Keeps the favourite titles, the user's chosen title and the title list on the device.
 */
public interface TitleStorage {
    /**
     * @return the favourites now, then after each change
     */
    Observable<Set<Integer>> favoritesStream();

    Set<Integer> getFavoriteTitles();

    void setFavoriteTitles(Set<Integer> titleIds);

    UserTitleSelection getUserTitle();

    void setUserTitle(UserTitleSelection selection);

    /**
     * @return the chosen title now, then after each change
     */
    Observable<UserTitleSelection> observeUserTitle();

    void saveTitleList(List<Title> titles) throws IOException;
}
