package unnamed;

import io.reactivex.rxjava3.core.Observable;

/**
 * Supply of the context token that "cached" content calls carry.
 */
public interface CacheTokenSupport {

    /**
     * Same type as {@link ApiClient.TokenProvider}.
     */
    interface CacheTokenManager {
        /** The valid token: the stored one, else a freshly fetched (and stored) one. */
        Observable<String> requestCacheTokenStream();

        /** Fetches and stores a new token, blocking; null when that fails. */
        String requestCacheToken();

        /** The stored token, "" when none. */
        String getCacheToken();

        void clearCacheTokenInfo();
    }
}
