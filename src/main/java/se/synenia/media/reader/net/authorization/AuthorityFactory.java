package se.synenia.media.reader.net.authorization;

import se.synenia.domain.model.AppConfig;
import se.synenia.domain.model.AppConfigResult;
import se.synenia.storage.model.appconfig.Auth;

/**
 * The login module that the app configuration enables.
 */
public final class AuthorityFactory {
    private static volatile Auth authModule;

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
        }
    }

    /**
     * @return the enabled login module, null when none
     */
    public static Auth getAuthModule() {
        return authModule;
    }
}
