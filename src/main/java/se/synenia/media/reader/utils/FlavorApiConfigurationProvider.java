/*
 * Supplies the API layer's configuration by reading app-wide settings on each call. The auth token
 * comes from Preferences, the JSON-RPC and REST base URLs from Config, and the client credentials
 * from ApplicationVariantConfiguration. The device id comes from the application class and the
 * version name from the flavor config. Nothing is cached, so a change to any of these sources is
 * seen by the next call.
 */
package se.synenia.media.reader.utils;

import org.jetbrains.annotations.NotNull;

import se.synenia.media.reader.ApplicationVariantConfiguration;
import se.synenia.media.reader.Config;
import se.synenia.media.reader.FlavorConfigHolder;
import se.synenia.media.reader.activity.SyneniaReaderApplication;

import kotlin.jvm.internal.Intrinsics;

import unnamed.ApiConfigProvider;

public final class FlavorApiConfigurationProvider implements ApiConfigProvider {

    @NotNull
    public static final FlavorApiConfigurationProvider INSTANCE = new FlavorApiConfigurationProvider();

    private FlavorApiConfigurationProvider() {
    }

    @NotNull
    @Override
    public String getAuthorizationToken() {
        String prenlyToken = Preferences.getPrenlyToken();
        // Throws if the stored token is null, since the interface promises a non-null value.
        Intrinsics.checkNotNullExpressionValue(prenlyToken, "getPrenlyToken()");
        return prenlyToken;
    }

    @NotNull
    @Override
    public String getBaseJsonRpcUrl() {
        // Read from the static Config field at call time, so an updated field takes effect on the
        // next call.
        String baseJsonRpcUrl = Config.baseJsonRpcUrl;
        Intrinsics.checkNotNullExpressionValue(baseJsonRpcUrl, "baseJsonRpcUrl");
        return baseJsonRpcUrl;
    }

    @NotNull
    @Override
    public String getBaseRestUrl() {
        String baseUrl = Config.baseUrl;
        Intrinsics.checkNotNullExpressionValue(baseUrl, "baseUrl");
        return baseUrl;

    }

    @NotNull
    @Override
    public String getClientId() {
        return ApplicationVariantConfiguration.clientId;
    }

    @NotNull
    @Override
    public String getClientSecret() {
        return ApplicationVariantConfiguration.clientSecret;
    }

    @NotNull
    @Override
    public String getDeviceUuidString() {
        // Throws if the application has no device id string, as the return type is non-null.
        String deviceUuidString = SyneniaReaderApplication.getDeviceUuidString();
        Intrinsics.checkNotNullExpressionValue(deviceUuidString, "getDeviceUuidString()");
        return deviceUuidString;
    }

    @NotNull
    @Override
    public String getVersionName() {
        return FlavorConfigHolder.INSTANCE.getFlavorConfig().getVersionName();
    }
}
