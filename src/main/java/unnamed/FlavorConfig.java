package unnamed;

import java.util.List;

/**
 * The settings of one build flavor of the app.
 */
public interface FlavorConfig {
    List<AnalyticsReporterConfiguration> getAnalyticsReporterConfigurations();

    String getAppName();

    String getClientId();

    String getClientSecret();

    /**
     * @return a content server URL replacing the default one, or null
     */
    String getContentUrlOverride();

    boolean getShouldClearIssues();

    String getDefaultTtsVoice();

    boolean isTtsEnabledByDefault();

    String getAuthRedirectBasePath();

    String getAuthRedirectHost();

    String getAuthRedirectLoginPathSuffix();

    String getAuthRedirectLogoutErrorPathSuffix();

    String getAuthRedirectLogoutPathSuffix();

    String getAuthRedirectScheme();

    String getSchibstedAccountSDKRedirectURI();

    /**
     * @return a privacy policy URL replacing the default one, or null
     */
    String getPrivacyPolicyUrlToOverride();

    int getVersionCode();

    String getVersionName();

    boolean getShowVoiceSelectPage();
}
