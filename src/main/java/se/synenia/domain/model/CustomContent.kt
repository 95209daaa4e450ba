package se.synenia.domain.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.module.kotlin.readValue
import java.io.IOException

/** A custom text of the app, set on the server per language; type says how to use it. */
@JsonIgnoreProperties(ignoreUnknown = true)
class CustomContent(val value: String = "", val type: StringType = StringType.STRING) {
    enum class StringType { STRING, URL }
}

/** The custom texts by language tag ("en", "sv-SE") and key, as `customstrings.get` gives them. */
class CustomContentCollection(val languageMap: Map<String, Map<String, CustomContent>>) {
    companion object {
        /** The collection in the JSON; empty for null. */
        @JvmStatic
        @Throws(IOException::class)
        fun getInstance(json: String?) = CustomContentCollection(json?.let { DomainJson.mapper.readValue(it) } ?: emptyMap())
    }
}
