package unnamed

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableConverter
import retrofit2.HttpException
import se.synenia.domain.model.DomainJson
import se.synenia.domain.model.HttpError
import se.synenia.domain.model.net.DataResult
import java.io.IOException

/**
 * Turns a server call's values into successful results and its error into a failed result, the
 * error told apart as HttpError.
 */
class DataResultConverter<T : Any> : ObservableConverter<T, Observable<DataResult<T>>> {
    override fun apply(upstream: Observable<T>): Observable<DataResult<T>> =
        upstream.map { DataResult.success(it) }.onErrorReturn { DataResult.failure(httpError(it)) }

    companion object {
        /** An error answer: code and message as the server gives them. */
        fun httpError(code: Int, message: String?): HttpError =
            if (code == 401 || code == 403) HttpError.AccessDeniedError(message) else HttpError.PrenlyHttpError(code, message)

        private fun httpError(error: Throwable): Throwable = when (error) {
            is HttpException -> httpError(error.code(), errorMessage(error) ?: error.message())
            is IOException -> HttpError.ServerUnreachableError(error)
            else -> error
        }

        private fun errorMessage(error: HttpException) = runCatching {
            DomainJson.mapper.readTree(error.response()?.errorBody()?.string()).get("error").get("message").asText()
        }.getOrNull()
    }
}
