/*
 * Says how an issue is read; JSON values are "html" or "replica".
 */
package se.synenia.domain.model

import com.fasterxml.jackson.annotation.JsonProperty

enum class ReadingMode {
    @JsonProperty("html")
    HTML,

    @JsonProperty("replica")
    REPLICA,
}
