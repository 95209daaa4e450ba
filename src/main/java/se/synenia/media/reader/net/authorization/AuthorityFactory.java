package se.synenia.media.reader.net.authorization;

import se.synenia.domain.model.AppConfig;
import se.synenia.domain.model.AppConfigResult;
import se.synenia.storage.model.appconfig.Auth;
import se.synenia.storage.model.appconfig.OAuth2AuthorizationCode;

/**
 * The login module that the app configuration enables, and the authority that logs in with it.
 */
public final class AuthorityFactory {
    private static volatile Auth authModule;
    private static volatile AuthorityBase authority;

    private AuthorityFactory() {
    }

    /**
     * Takes the first enabled login module of a config (none when login is off); an error keeps
     * the last one.
     */
    public static void updateAuthorityFromConfig(AppConfigResult result) {
        if (result instanceof AppConfigResult.Success) {
            AppConfig config = ((AppConfigResult.Success) result).getAppConfig();
            authModule = config.appHasLogin
                    ? config.authModules.stream().filter(Auth::getEnabled).findFirst().orElse(null) : null;
            authority = authorityFor(config);
        }
    }

    /**
     * The content server's own accounts unless the login module is external; an external one
     * without its settings gives none.
     */
    private static AuthorityBase authorityFor(AppConfig config) {
        if (!config.appHasLogin) return null;
        if (!config.isLoginModuleExternal()) return new UsernamePasswordAuthority();
        if (authModule instanceof OAuth2AuthorizationCode) {
            OAuth2AuthorizationCode.Config settings = ((OAuth2AuthorizationCode) authModule).getConfig();
            return settings == null ? null : new OAuth2AuthorizationCodeAuthority(settings);
        }
        return authModule == null ? null : new ExternalSignInStandIn();
    }

    /**
     * @return the authority of the last app config, null when it has no login
     */
    public static AuthorityBase getAuthority() {
        return authority;
    }

    /**
     * @return the enabled login module, null when none
     */
    public static Auth getAuthModule() {
        return authModule;
    }
}
