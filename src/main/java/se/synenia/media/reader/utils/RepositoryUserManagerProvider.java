package se.synenia.media.reader.utils;

import org.jetbrains.annotations.NotNull;

import unnamed.UserManagerProvider;

/**
 * A user is logged in while the app holds the user's token.
 */
public final class RepositoryUserManagerProvider implements UserManagerProvider {
    @NotNull
    public static final RepositoryUserManagerProvider INSTANCE = new RepositoryUserManagerProvider();

    private RepositoryUserManagerProvider() {
    }

    @Override
    public boolean isLoggedIn() {
        return !Preferences.getPrenlyToken().isEmpty();
    }
}
