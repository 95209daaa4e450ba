/*
 * Lists the server calls behind TitleManager's title and favourite operations, each returning an
 * Observable of DataResult.
 */
package se.synenia.media.reader.titlemanager.api;

import java.util.List;

import io.reactivex.rxjava3.core.Observable;
import se.synenia.domain.model.FavoriteTransferList;
import se.synenia.domain.model.Title;
import se.synenia.domain.model.TransferredFavorites;
import se.synenia.domain.model.net.DataResult;
import se.synenia.media.reader.api.rest.response.EmptyResponse;
import se.synenia.media.reader.titlemanager.model.UserTitleSelection;

/**
 * The server's title and favourite calls; failures come back as failed results.
 */
public interface TitleApi {
    Observable<DataResult<FavoriteTransferList>> requestTitleTransferList();

    /**
     * Takes only the title id; keeping local favourites in line with the server's answer is left
     * to the caller.
     */
    Observable<DataResult<EmptyResponse>> addFavoriteRequest(int titleId);

    Observable<DataResult<EmptyResponse>> removeFavoriteRequest(int titleId);

    /**
     * The selection narrows the request; RepositoryTitleApi sends the chosen id, or 0 for
     * NotSelected.
     */
    Observable<DataResult<List<Title>>> requestTitlesObservable(UserTitleSelection userTitleSelection);

    Observable<DataResult<TransferredFavorites>> transferFavoriteTitles();
}
