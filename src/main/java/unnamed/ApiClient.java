package unnamed;

import java.util.Map;

/**
 * What the content API client takes from the app: its request headers and the context token.
 */
public interface ApiClient {

    interface TokenProvider extends CacheTokenSupport.CacheTokenManager {
    }

    interface HeaderProvider {
        /** Headers sent with every request. */
        Map<String, String> headers();
    }
}
