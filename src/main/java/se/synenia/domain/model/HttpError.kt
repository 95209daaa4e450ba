package se.synenia.domain.model

/**
 * A failed server call, as the app tells them apart.
 */
sealed class HttpError(message: String?, cause: Throwable?) : Exception(message, cause) {
    /** The server refused the user access (HTTP 401 or 403). */
    class AccessDeniedError(message: String?) : HttpError(message, null)

    /** Any other error answer; message is the server's own. */
    class PrenlyHttpError(val code: Int, message: String?) : HttpError(message, null)

    /** No answer: time-out, unknown host, refused connection (the cause). */
    class ServerUnreachableError(cause: Throwable) : HttpError(cause.message, cause)
}
