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

import unnamed.CompletionStream;
import unnamed.FormEncoded;
import unnamed.FormField;
import unnamed.HeaderParams;
import unnamed.HttpDelete;
import unnamed.HttpGet;
import unnamed.HttpPost;
import unnamed.HttpUpdate;
import unnamed.PathParam;
import unnamed.QueryParam;
import unnamed.RxStream;

/**
 * Account, authentication, favorites, search and configuration endpoints, including the one that
 * issues context tokens.
 */
public interface PrenlyRestApi {

    /**
     * CompletionStream endpoints report only completion or error, with no body.
     */
    @HttpGet("authentications")
    CompletionStream authenticateToken();

    @HttpGet("me")
    RxStream<MeTO> me();

    @HttpGet("context-token")
    RxStream<ContextTokenTO> getContextToken();

    /**
     * Form-encoded POST. expiresAt is boxed so it can be null.
     */
    @FormEncoded
    @HttpPost("authentications/access-token")
    RxStream<AuthenticateAccessTokenResponseTO> authenticateAccessToken(
            @FormField("access_token") String accessToken,
            @FormField("refresh_token") String refreshToken,
            @FormField("expires_at") Long expiresAt
    );

    /**
     * The update form sends no refresh token, only a new access token and expiry.
     */
    @FormEncoded
    @HttpUpdate("authentications/access-token")
    CompletionStream authenticateUpdateAccessToken(
            @FormField("access_token") String accessToken,
            @FormField("expires_at") Long expiresAt
    );

    @HttpDelete("authentications")
    CompletionStream logout();

    @FormEncoded
    @HttpPost("authentications/authorization-code")
    RxStream<AuthenticateAccessTokenResponseTO> authenticateAuthorizationCode(
            @FormField("authorization_code") String authorizationCode,
            @FormField("redirect_uri") String redirectUri
    );

    /**
     * askPolite is boxed and may be null.
     */
    @FormEncoded
    @HttpPost("authentications/username")
    RxStream<AuthenticateAccessTokenResponseTO> authenticateUsername(
            @FormField("username") String username,
            @FormField("password") String password,
            @FormField("ask_polite") Boolean askPolite
    );

    @HttpGet("favorites/transfer")
    RxStream<TitleTransferListTO> getTitleTransferList();

    @HttpPost("favorites/transfer")
    RxStream<TransferredFavoritesTO> transferFavorites();

    /**
     * Same path as removeFavorite. Only the HTTP method chooses between adding and removing.
     */
    @HttpUpdate("titles/{title_id}/favorite")
    CompletionStream addFavorite(
            @PathParam("title_id") int titleId
    );
    @HttpDelete("titles/{title_id}/favorite")
    CompletionStream removeFavorite(
            @PathParam("title_id") int titleId
    );

    /**
     * The result is only completion or error, with no body describing the access.
     */
    @HttpGet("issues/{issueId}/check-access")
    CompletionStream checkAccess(
            @PathParam("issueId") String issueId
    );

    /**
     * limit and offset are primitives, so both are always sent. Dates go out as strings unchanged.
     */
    @HttpGet("issues/search")
    RxStream<ArchiveSearchResultTO> getSearchIssues(
            @QueryParam("title_ids") CommaSeparatedList<Integer> titleIds,
            @QueryParam("search_text") String criteria,
            @QueryParam("from_date") String fromDate,
            @QueryParam("to_date") String toDate,
            @QueryParam("limit") int limit,
            @QueryParam("offset") int offset
    );

    /**
     * Headers are passed per call here, unlike the other endpoints.
     */
    @HttpGet("configuration")
    RxStream<AppConfigurationTO> getAppConfiguration(
            @HeaderParams Map<String, String> headers
    );
}
