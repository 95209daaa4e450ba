/*
 * Keeps a context token in a storage provider and hands it out, reusing the stored one while it is
 * valid and fetching a new one otherwise. A token is valid when it is non-empty, its expiry is
 * more than EXPIRE_THRESHOLD away, and the two stored user tokens are equal. New tokens come from
 * getContextToken, first waiting for the interceptor's stream when there is one, and saveToken
 * stores them with an absolute expiry time. tokenRequester shares one check-or-fetch among all of
 * its subscribers.
 */
package se.synenia.prenlyapi.api;

import se.synenia.prenlyapi.api.model.ContextTokenStorageProvider;
import se.synenia.prenlyapi.api.model.ContextTokenTO;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;

import unnamed.ApiClient;

/**
 * Provides methods to access the context-token. May fetch a new token from the API if needed.
 */
public class ContextTokenFetcher implements ApiClient.TokenProvider {
    /**
     * Milliseconds, so a token counts as expired 60 seconds before its stored expiry.
     */
    private static final long EXPIRE_THRESHOLD = 60000;

    private ContextTokenStorageProvider storageProvider;
    private RequestInterceptor requestHandler;
    private final PrenlyRestApi prenlyApi;
    private final Observable<String> tokenRequester;

    public ContextTokenFetcher(
            PrenlyRestApi prenlyApi,
            ContextTokenStorageProvider storageProvider,
            RequestInterceptor requestHandler
    ) {
        // defer postpones the validity check to subscription time, so these method references run
        // only after the fields below are assigned.
        Observable context = Observable.defer(this::createValidTokenStream)
                .flatMap(this::createCacheOrFreshTokenStream);
        // While it has subscribers, all of them share one upstream run and a late one receives the
        // last token; once all have left, the next subscriber starts a new check.
        tokenRequester = context.replay(1).refCount();
        this.prenlyApi = prenlyApi;
        this.storageProvider = storageProvider;

        this.requestHandler = requestHandler;
    }

    private Observable<ContextTokenTO> contextTokenStream() {
        // The token request is made only after the interceptor stream emits, and once for each
        // emission.
        if (requestHandler != null) {
            return requestHandler.initializeRequestStream().flatMap(this::requestContextTokenStream);
        } else {
            return prenlyApi.getContextToken();
        }
    }

    private ObservableSource requestContextTokenStream(Object it) {
        return prenlyApi.getContextToken();
    }

    private String storeAndGetToken(ContextTokenTO it) {
        saveToken(it);
        return it.getToken();
    }

    /**
     * Returns the cached context-token if it is still valid, otherwise requests and stores a new one.
     *
     * @param tokenIsValid whether the cached context-token is still valid
     * @return a stream emitting the context-token
     */
    private ObservableSource createCacheOrFreshTokenStream(Boolean tokenIsValid) {
        if (tokenIsValid) {
            return Observable.just(getCacheToken());
        } else {
            return this.contextTokenStream().map(this::storeAndGetToken);
        }
    }

    private ObservableSource<Boolean> createValidTokenStream() {
        return Observable.just(isTokenValid());
    }

    private void saveToken(ContextTokenTO token) {
        String contextToken = token.getToken();
        long now = System.currentTimeMillis();
        // Example: expiresInSeconds 3600 gives 3,600,000 ms, added to the current time.
        long valid_for_milliseconds = token.getExpiresInSeconds() * 1000L;
        long expires_at = now + valid_for_milliseconds;

        storageProvider.saveContextTokenInfo(contextToken, expires_at);

    }

    @Override
    public void clearCacheTokenInfo() {
        storageProvider.clearCacheTokenInfo();
    }

    @Override
    public String getCacheToken() {
        return storageProvider.getContextToken();
    }

    /**
     * Example: expiry at now + 90,000 gives now - (now + 30,000) = -30,000, which is valid; expiry
     * at now + 50,000 gives +10,000, which is not.
     */
    public boolean isTokenValid() {
        String contextToken = storageProvider.getContextToken();
        long expireDate = storageProvider.getTokenExpirationDate();
        boolean userIsChanged = !storageProvider.getUserToken().equals(
                storageProvider.getPrenlyToken()
        );
        return !contextToken.isEmpty()
                && (System.currentTimeMillis() - (expireDate - EXPIRE_THRESHOLD)) <= 0
                && !userIsChanged;
    }

    @Override
    public String requestCacheToken() {
        try {
            // Blocks the calling thread until the first token arrives; on any error nothing is
            // saved and null is returned.
            ContextTokenTO token = contextTokenStream().blockingFirst();
            saveToken(token);
            return token.getToken();
        } catch (Exception ignored) {
            return null;
        }
    }

    @Override
    public Observable<String> requestCacheTokenStream() {
        // Every caller gets the same shared stream.
        return tokenRequester;
    }
}
