/*
 * Builds OkHttp clients whose interceptor adds the client headers to every request, the user token
 * header only when the stored token is non-empty, and optionally the context token header.
 * createApi makes two Retrofit instances sharing the base URL, Jackson mapper and RxJava 3
 * adapter: a plain one and one that adds the context token. It hands both APIs, plus a
 * ContextTokenFetcher built on the plain one, to PrenlyRestApiImpl.
 */
package se.synenia.prenlyapi.api

import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory
import retrofit2.converter.jackson.JacksonConverterFactory
import se.synenia.domain.model.DomainJson
import se.synenia.prenlyapi.api.model.ContextTokenStorageProvider

/**
 * Builds the REST client: every request carries the client headers and, when a user is logged in,
 * the user's token; the cached API's requests also carry the context token.
 */
object RestApiFactory {
    private const val HEADER_PRENLY_TOKEN = "X-Prenly-Token"
    private const val HEADER_CONTEXT_TOKEN = "X-Prenly-Context-Token"

    /** The HTTP client of the content server's calls, REST and JSON-RPC. */
    fun httpClient(
        configuration: RestApiConfiguration,
        contextTokenStorage: ContextTokenStorageProvider,
        appVersion: String,
        withContextToken: Boolean,
    ): OkHttpClient {
        val headers = ClientHeaderCreator(configuration.deviceUuid, configuration.clientId, configuration.clientSecret, appVersion)
        return OkHttpClient.Builder().addInterceptor { chain ->
            val request = chain.request().newBuilder()
            // header() replaces any same-named header the request already had, so these values
            // win.
            headers.headers().forEach { (name, value) -> request.header(name, value) }
            // Read on each request, so a login or logout takes effect without rebuilding the
            // client; an empty token leaves the header off.
            contextTokenStorage.getPrenlyToken().takeIf { it.isNotEmpty() }?.let { request.header(HEADER_PRENLY_TOKEN, it) }
            // Added even when the stored context token is empty.
            if (withContextToken) request.header(HEADER_CONTEXT_TOKEN, contextTokenStorage.getContextToken())
            chain.proceed(request.build())
        }.build()
    }

    fun createApi(
        configuration: RestApiConfiguration,
        contextTokenStorage: ContextTokenStorageProvider,
        interceptor: RequestInterceptor?,
        appVersion: String,
    ): PrenlyRestApiImpl {
        // Each call builds its own OkHttp client and Retrofit instance.
        fun retrofit(withContextToken: Boolean) = Retrofit.Builder()
            .baseUrl(configuration.baseUrl)
            .client(httpClient(configuration, contextTokenStorage, appVersion, withContextToken))
            .addConverterFactory(JacksonConverterFactory.create(DomainJson.mapper))
            .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
            .build()
        // The fetcher is given this plain API, whose requests carry no context token header.
        val api = retrofit(false).create(PrenlyRestApi::class.java)
        val cachedApi = retrofit(true).create(ContextTokenAwarePrenlyRestApi::class.java)
        return PrenlyRestApiImpl(api, cachedApi, ContextTokenFetcher(api, contextTokenStorage, interceptor), interceptor)
    }
}
