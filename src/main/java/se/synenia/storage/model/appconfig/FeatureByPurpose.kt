/*
 * Groups feature names under the four consent purposes. Each list is required and non-null, and
 * DidomiCmp hands this object on to CmpStorageModel.
 */
package se.synenia.storage.model.appconfig

import com.fasterxml.jackson.annotation.JsonProperty

data class FeatureByPurpose(
    @param:JsonProperty("necessary")
    @get:JsonProperty("necessary")
    val necessary: List<String>,
    @param:JsonProperty("functional")
    @get:JsonProperty("functional")
    val functional: List<String>,
    @param:JsonProperty("analytical")
    @get:JsonProperty("analytical")
    val analytical: List<String>,
    @param:JsonProperty("marketing")
    @get:JsonProperty("marketing")
    val marketing: List<String>,
)
