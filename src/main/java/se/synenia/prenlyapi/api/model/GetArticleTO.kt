/*
 * Jackson transfer object wrapping the articles list of an article answer.
 */
package se.synenia.prenlyapi.api.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import se.synenia.domain.model.Article

@JsonIgnoreProperties(ignoreUnknown = true)
data class GetArticleTO(
    @JsonProperty("articles") val articles: List<Article>,
)
