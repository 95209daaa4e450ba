/*
 * Supplies one fixed set of flavor settings through the FlavorConfig interface: text-to-speech
 * defaults, the pieces of the auth redirect URI, version data taken from BuildConfig, and a
 * one-entry analytics reporter list. Each getter returns its field unchanged, so the values are
 * the same for the life of an instance. Concrete subclasses only have to supply the client id and
 * secret.
 */
package se.synenia.media.reader.app;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.collections.CollectionsKt;

import unnamed.AnalyticsReporterConfiguration;
import unnamed.DefaultAnalyticsReporterConfiguration;
import unnamed.FlavorConfig;

public abstract class FlavorConfigBase implements FlavorConfig {
    private final boolean isTtsEnabledByDefault = true;

    @NotNull
    private final String defaultTtsVoice = "default";

    @NotNull
    private final String schibstedAccountSDKRedirectURI = "";

    @NotNull
    private final String authRedirectScheme = "com.example.newsreader";

    @NotNull
    private final String authRedirectHost = "auth";

    @NotNull
    private final String authRedirectBasePath = "/oauth2-authorization-code";

    @NotNull
    private final String authRedirectLoginPathSuffix = "login-with-code";

    @NotNull
    private final String authRedirectLogoutPathSuffix = "logout";

    @NotNull
    private final String authRedirectLogoutErrorPathSuffix = "logout-error";

    /**
     * Both override URLs are nullable, and callers must treat null as "no override".
     */
    @Nullable
    private String contentUrlOverride;

    @Nullable
    private String privacyPolicyUrlToOverride;

    /**
     * AppConfigurationManager compares this value with the version code it stored, and a mismatch
     * forces a fresh config request after an app update.
     */
    private final int versionCode = BuildConfig.VERSION_CODE;

    @NotNull
    private final String versionName = BuildConfig.VERSION_NAME;

    @NotNull
    private final String appName = "standardAuthExamplePushProviderExampleCMPSystemvoiceFirebaseReporting";

    /**
     * The list is built once per instance and holds a single default reporter configuration, so
     * every caller gets the same list object.
     */
    @NotNull
    private final List<AnalyticsReporterConfiguration> analyticsReporterConfigurations = CollectionsKt.listOf(new DefaultAnalyticsReporterConfiguration());

    private boolean shouldClearIssues = false;

    /**
     * Copied from BuildConfig.SHOW_VOICE_SELECT_PAGE, which is false in this build.
     */
    private boolean showVoiceSelectPage = BuildConfig.SHOW_VOICE_SELECT_PAGE;

    @NotNull
    @Override
    public List<AnalyticsReporterConfiguration> getAnalyticsReporterConfigurations() {
        return analyticsReporterConfigurations;
    }

    @NotNull
    @Override
    public String getAppName() {
        return appName;
    }

    /**
     * Each concrete flavor must provide its own client credentials; the base class has no default
     * for them.
     */
    @NotNull
    @Override
    public abstract String getClientId();

    @NotNull
    @Override
    public abstract String getClientSecret();

    @Nullable
    @Override
    public String getContentUrlOverride() {
        return contentUrlOverride;
    }

    @Override
    public boolean getShouldClearIssues() {
        return shouldClearIssues;
    }

    @NotNull
    @Override
    public String getDefaultTtsVoice() {
        return defaultTtsVoice;
    }

    @Override
    public boolean isTtsEnabledByDefault() {
        return isTtsEnabledByDefault;
    }

    @NotNull
    @Override
    public String getAuthRedirectBasePath() {
        return authRedirectBasePath;
    }

    @NotNull
    @Override
    public String getAuthRedirectHost() {
        return authRedirectHost;
    }

    @NotNull
    @Override
    public String getAuthRedirectLoginPathSuffix() {
        return authRedirectLoginPathSuffix;
    }

    @NotNull
    @Override
    public String getAuthRedirectLogoutErrorPathSuffix() {
        return authRedirectLogoutErrorPathSuffix;
    }

    @NotNull
    @Override
    public String getAuthRedirectLogoutPathSuffix() {
        return authRedirectLogoutPathSuffix;
    }

    @NotNull
    @Override
    public String getAuthRedirectScheme() {
        return authRedirectScheme;
    }

    @NotNull
    @Override
    public String getSchibstedAccountSDKRedirectURI() {
        return schibstedAccountSDKRedirectURI;
    }

    @Override
    @Nullable
    public String getPrivacyPolicyUrlToOverride() {
        return privacyPolicyUrlToOverride;
    }

    @Override
    public int getVersionCode() {
        return versionCode;
    }

    @NotNull
    @Override
    public String getVersionName() {
        return versionName;
    }

    @Override
    public boolean getShowVoiceSelectPage() {
        return showVoiceSelectPage;
    }
}
