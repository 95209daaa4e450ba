/*
 * Copies the build flavor's client credentials, auth redirect path suffixes and issue-clearing
 * flag into static fields, so other code can read them without holding the flavor object.
 */
package se.synenia.media.reader;

import unnamed.FlavorConfig;

/**
 * The flavor settings that the app reads as static fields, set from the flavor at start.
 */
public final class ApplicationVariantConfiguration {
    public static String clientId;
    public static String clientSecret;
    public static String authRedirectLoginPathSuffix;
    public static String authRedirectLogoutPathSuffix;
    public static String authRedirectLogoutErrorPathSuffix;
    public static boolean shouldClearIssues;

    private ApplicationVariantConfiguration() {
    }

    /**
     * Must run before any field is read: until then the strings are null and shouldClearIssues is
     * false. Each call overwrites all six fields.
     */
    public static void init(FlavorConfig flavorConfig) {
        clientId = flavorConfig.getClientId();
        clientSecret = flavorConfig.getClientSecret();
        authRedirectLoginPathSuffix = flavorConfig.getAuthRedirectLoginPathSuffix();
        authRedirectLogoutPathSuffix = flavorConfig.getAuthRedirectLogoutPathSuffix();
        authRedirectLogoutErrorPathSuffix = flavorConfig.getAuthRedirectLogoutErrorPathSuffix();
        shouldClearIssues = flavorConfig.getShouldClearIssues();
    }
}
