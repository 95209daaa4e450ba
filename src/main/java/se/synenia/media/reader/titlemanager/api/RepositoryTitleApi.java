/*
 * Each call gets the repository from RepositoryFactory and passes the request to it. Only the
 * favourite add and remove calls change the reply: each ApiEmptyResponse becomes a DataResult,
 * success with a new EmptyResponse or failure with the response's error. The title list, transfer
 * list and transfer replies come back from the repository unchanged. A title request sends the
 * chosen title's id, or 0 when no title is chosen.
 */
package se.synenia.media.reader.titlemanager.api;

import java.util.List;

import io.reactivex.rxjava3.core.Observable;
import se.synenia.domain.model.FavoriteTransferList;
import se.synenia.domain.model.Repository;
import se.synenia.domain.model.Title;
import se.synenia.domain.model.TransferredFavorites;
import se.synenia.domain.model.net.ApiEmptyResponse;
import se.synenia.domain.model.net.DataResult;
import se.synenia.media.reader.api.rest.response.EmptyResponse;
import se.synenia.media.reader.titlemanager.model.UserTitleSelection;
import se.synenia.media.reader.utils.RepositoryFactory;

/**
 * TitleApi over the app's repository.
 */
public class RepositoryTitleApi implements TitleApi {
    /**
     * Looked up again on every call, not kept in a field, so each request uses whatever repository
     * the factory returns at that moment.
     */
    private static Repository repository() {
        return RepositoryFactory.INSTANCE.obtainRepo();
    }

    /**
     * A success reply carries no data of its own, so a fresh EmptyResponse stands in for it; a
     * failure keeps the response's error as it is.
     */
    private static DataResult<EmptyResponse> toResult(ApiEmptyResponse response) {
        return response.indicatesSuccess()
                ? DataResult.success(new EmptyResponse()) : DataResult.failure(response.getError());
    }

    @Override
    public Observable<DataResult<FavoriteTransferList>> requestTitleTransferList() {
        return repository().requestTitleTransferList();
    }

    @Override
    public Observable<DataResult<EmptyResponse>> addFavoriteRequest(int titleId) {
        return repository().addFavorite(titleId).map(RepositoryTitleApi::toResult);
    }

    @Override
    public Observable<DataResult<EmptyResponse>> removeFavoriteRequest(int titleId) {
        return repository().removeFavorite(titleId).map(RepositoryTitleApi::toResult);
    }

    @Override
    public Observable<DataResult<List<Title>>> requestTitlesObservable(UserTitleSelection userTitleSelection) {
        // NotSelected is sent as 0; SelectedTitle(12) is sent as 12.
        return repository().requestTitles(userTitleSelection instanceof UserTitleSelection.SelectedTitle
                ? ((UserTitleSelection.SelectedTitle) userTitleSelection).titleId : 0);
    }

    @Override
    public Observable<DataResult<TransferredFavorites>> transferFavoriteTitles() {
        return repository().transferFavorites();
    }
}
