package se.synenia.domain.model.net

/**
 * The answer of a call that returns nothing; error is null on success.
 */
class ApiEmptyResponse(val error: Throwable?) {
    fun indicatesSuccess() = error == null
}
