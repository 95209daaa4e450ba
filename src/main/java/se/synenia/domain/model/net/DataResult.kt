package se.synenia.domain.model.net

/**
 * The answer of a call: data on success, error (non-null) on failure.
 */
class DataResult<T> private constructor(
    @JvmField val data: T,
    @JvmField val error: Throwable?,
) {
    fun getData(): T = data

    fun indicatesSuccess() = error == null

    companion object {
        @JvmStatic
        fun <T> success(data: T) = DataResult(data, null)

        @Suppress("UNCHECKED_CAST")
        @JvmStatic
        fun <T> failure(error: Throwable) = DataResult(null as T, error)
    }
}
