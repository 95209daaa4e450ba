package se.synenia.media.reader.net.authorization;

import android.net.Uri;

import androidx.annotation.Nullable;

import java.util.UUID;

import se.synenia.media.reader.FlavorConfigHolder;
import se.synenia.media.reader.usermanager.UserManager;
import se.synenia.storage.model.appconfig.OAuth2AuthorizationCode;

import unnamed.FlavorConfig;

/**
 * Logs in on the sign-in page of an OAuth 2 server (authorization code grant): the page sends a
 * code to the app's redirect address, and the content server exchanges it for the user's token.
 * Logging out opens the server's logout page, which sends the app to its logout address.
 */
public class OAuth2AuthorizationCodeAuthority extends AuthorityBase {
    // Static: a new app config may renew the authority while the sign-in page is open.
    private static String pendingState;
    private static Runnable pendingOnLoggedIn;

    private final OAuth2AuthorizationCode.Config config;

    public OAuth2AuthorizationCodeAuthority(OAuth2AuthorizationCode.Config config) {
        this.config = config;
    }

    @Override
    public void login(@Nullable Runnable onLoggedIn) {
        pendingState = UUID.randomUUID().toString();
        pendingOnLoggedIn = onLoggedIn;
        Uri.Builder page = Uri.parse(config.getOauth2().getAuthorizationEndpoint()).buildUpon()
                .appendQueryParameter("response_type", "code")
                .appendQueryParameter("client_id", config.getOauth2().getClientId())
                .appendQueryParameter("redirect_uri", redirectUri(FlavorConfigHolder.flavorConfig.getAuthRedirectLoginPathSuffix()))
                .appendQueryParameter("state", pendingState);
        if (config.getOauth2().getScope() != null) page.appendQueryParameter("scope", config.getOauth2().getScope());
        openPage(page.build());
    }

    /**
     * A code whose state is not the one of the last login is refused.
     */
    @Override
    public void handleCodeFromRedirect(String code, @Nullable String state) {
        if (pendingState == null || !pendingState.equals(state)) {
            showLoginFailed(null);
            return;
        }
        pendingState = null;
        logIn(UserManager.INSTANCE.api().authenticateAuthorizationCode(code,
                redirectUri(FlavorConfigHolder.flavorConfig.getAuthRedirectLoginPathSuffix())), pendingOnLoggedIn,
                AuthorityBase::showLoginFailed);
    }

    @Override
    public void logout() {
        openPage(Uri.parse(config.getExternalLogoutUrl()).buildUpon().appendQueryParameter("post_logout_redirect_uri",
                redirectUri(FlavorConfigHolder.flavorConfig.getAuthRedirectLogoutPathSuffix())).build());
    }

    private static String redirectUri(String suffix) {
        FlavorConfig flavor = FlavorConfigHolder.flavorConfig;
        return flavor.getAuthRedirectScheme() + "://" + flavor.getAuthRedirectHost() + flavor.getAuthRedirectBasePath() + "/" + suffix;
    }
}
