package se.synenia.prenlyapi.api;

import org.jetbrains.annotations.NotNull;

import unnamed.RxStream;

/**
 * Supplies a stream that runs before a token request. ContextTokenFetcher requests a token for
 * each item it emits.
 */
public interface RequestInterceptor {
    @NotNull
    <T> RxStream<T> initializeRequestStream();
}
