package se.synenia.domain.model.net.jsonrpc

/**
 * Parameters of a titles request; preferredTitleId is the user's chosen title, if any.
 */
class TitlesRequestParams private constructor(val preferredTitleId: Int?) {
    class Builder {
        private var preferredTitleId: Int? = null

        fun setPreferredTitleId(titleId: Int) = apply { preferredTitleId = titleId }

        fun build() = TitlesRequestParams(preferredTitleId)
    }
}
