/*
 * Supplies the stream awaited before ContextTokenFetcher requests a fresh token.
 */
package se.synenia.prenlyapi.api;

import org.jetbrains.annotations.NotNull;

import io.reactivex.rxjava3.core.Observable;

public interface RequestInterceptor {
    @NotNull
    <T> Observable<T> initializeRequestStream();
}
