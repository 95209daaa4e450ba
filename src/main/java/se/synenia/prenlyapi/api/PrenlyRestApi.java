/*
 * Retrofit interface for authentication, the user profile, the context token, favorites, issue
 * access checks, issue search and app configuration. Form-encoded endpoints send their arguments
 * as form fields, and Retrofit leaves out a field whose value is null. Other endpoints take path,
 * query or header arguments, and some take none.
 */
package se.synenia.prenlyapi.api;

import java.util.Map;

import se.synenia.prenlyapi.api.model.ArchiveSearchResultTO;
import se.synenia.prenlyapi.api.model.ContextTokenTO;
import se.synenia.prenlyapi.api.model.MeTO;
import se.synenia.prenlyapi.api.model.TitleTransferListTO;
import se.synenia.prenlyapi.api.model.TransferredFavoritesTO;
import se.synenia.prenlyapi.api.model.appconfig.AppConfigurationTO;
import se.synenia.prenlyapi.api.model.authentication.AuthenticateAccessTokenResponseTO;
import se.synenia.prenlyapi.api.model.request.CommaSeparatedList;

import io.reactivex.rxjava3.core.Completable;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Field;
import retrofit2.http.HeaderMap;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;
import io.reactivex.rxjava3.core.Observable;

public interface PrenlyRestApi {

    /**
     * Completable endpoints report only completion or error, with no body.
     */
    @GET("authentications")
    Completable authenticateToken();

    @GET("me")
    Observable<MeTO> me();

    /**
     * The endpoint ContextTokenFetcher uses to get new context tokens.
     */
    @GET("context-token")
    Observable<ContextTokenTO> getContextToken();

    /**
     * A refresh token and an expiry can be given with the access token; nullable fields are left
     * out.
     */
    @FormUrlEncoded
    @POST("authentications/access-token")
    Observable<AuthenticateAccessTokenResponseTO> authenticateAccessToken(
            @Field("access_token") String accessToken,
            @Field("refresh_token") String refreshToken,
            @Field("expires_at") Long expiresAt
    );

    /**
     * Updates the stored access token without a refresh token.
     */
    @FormUrlEncoded
    @PUT("authentications/access-token")
    Completable authenticateUpdateAccessToken(
            @Field("access_token") String accessToken,
            @Field("expires_at") Long expiresAt
    );

    /**
     * Ends the authentication that the authenticate endpoints set up.
     */
    @DELETE("authentications")
    Completable logout();

    @FormUrlEncoded
    @POST("authentications/authorization-code")
    Observable<AuthenticateAccessTokenResponseTO> authenticateAuthorizationCode(
            @Field("authorization_code") String authorizationCode,
            @Field("redirect_uri") String redirectUri
    );

    /**
     * Sends the username and password as form fields; askPolite is boxed and may be left out.
     */
    @FormUrlEncoded
    @POST("authentications/username")
    Observable<AuthenticateAccessTokenResponseTO> authenticateUsername(
            @Field("username") String username,
            @Field("password") String password,
            @Field("ask_polite") Boolean askPolite
    );

    /**
     * GET lists the favorites that can be transferred, and the POST below performs the transfer
     * with no request body.
     */
    @GET("favorites/transfer")
    Observable<TitleTransferListTO> getTitleTransferList();

    @POST("favorites/transfer")
    Observable<TransferredFavoritesTO> transferFavorites();

    /**
     * PUT adds and the DELETE below removes the favorite at the same path.
     */
    @PUT("titles/{title_id}/favorite")
    Completable addFavorite(
            @Path("title_id") int titleId
    );
    @DELETE("titles/{title_id}/favorite")
    Completable removeFavorite(
            @Path("title_id") int titleId
    );

    /**
     * Access is reported only through completion or error.
     */
    @GET("issues/{issueId}/check-access")
    Completable checkAccess(
            @Path("issueId") String issueId
    );

    /**
     * limit and offset are primitive and always sent, while the nullable strings may be left out.
     */
    @GET("issues/search")
    Observable<ArchiveSearchResultTO> getSearchIssues(
            @Query("title_ids") CommaSeparatedList<Integer> titleIds,
            @Query("search_text") String criteria,
            @Query("from_date") String fromDate,
            @Query("to_date") String toDate,
            @Query("limit") int limit,
            @Query("offset") int offset
    );

    /**
     * The caller passes extra headers for this call only; a map such as the one from
     * ClientHeaderCreator.headers fits this parameter.
     */
    @GET("configuration")
    Observable<AppConfigurationTO> getAppConfiguration(
            @HeaderMap Map<String, String> headers
    );
}
