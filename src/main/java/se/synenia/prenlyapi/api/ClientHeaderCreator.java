/*
 * Supplies three request headers for an API client: the client id and secret joined by '|' and
 * Base64-encoded, the device id, and the app version. The values are fixed at construction, and
 * each headers call builds a new map from them.
 */
package se.synenia.prenlyapi.api;

import android.util.Base64;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import unnamed.ApiClient;
import kotlin.text.Charsets;

public final class ClientHeaderCreator implements ApiClient.HeaderProvider {
    @NotNull
    public static final Companion Companion = new Companion();
    @NotNull
    private static final String HEADER_CLIENT_AUTHORIZE = "X-Synenia-Content-Client-Authorize";
    @NotNull
    private static final String HEADER_CLIENT_DEVICE_ID = "X-Synenia-Content-Device-Id";
    @NotNull
    private static final String HEADER_APP_VERSION = "X-Prenly-App-Version";
    @NotNull
    private final String deviceUuid;
    @NotNull
    private final String appVersion;
    @NotNull
    private final String credentials;

    public ClientHeaderCreator(
            @NotNull String deviceUuid,
            @NotNull String clientId,
            @NotNull String clientSecret,
            @NotNull String appVersion
    ) {
        this.deviceUuid = deviceUuid;
        this.appVersion = appVersion;
        // Example: id "a" and secret "b" give "a|b", which encodeCredentials then encodes.
        this.credentials = clientId + '|' + clientSecret;
    }

    private final String encodeCredentials() {

        byte[] bytes = credentials.getBytes(Charsets.UTF_8);
        // NO_WRAP keeps the output on one line with no trailing newline, which a header value
        // cannot contain.
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    @Override
    @NotNull
    public Map<String, String> headers() {
        // A new map on each call, so callers may change it without affecting later calls.
        Map<String, String> headers = new HashMap<>();
        headers.put(HEADER_CLIENT_AUTHORIZE, encodeCredentials());
        headers.put(HEADER_CLIENT_DEVICE_ID, deviceUuid);
        headers.put(HEADER_APP_VERSION, appVersion);
        return headers;
    }

    /**
     * Holds no members, and its private constructor allows only the single static instance.
     */
    public static final class Companion {
        private Companion() {
        }
    }
}
