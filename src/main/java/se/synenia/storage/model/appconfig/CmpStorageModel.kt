package se.synenia.storage.model.appconfig

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

/**
 * The consent-management settings of the app config; "id" (a CmpType id) picks the subclass.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "id")
@JsonSubTypes(JsonSubTypes.Type(DidomiCmp::class, name = "didomi"))
@JsonIgnoreProperties(ignoreUnknown = true)
open class CmpStorageModel(
    @get:JsonProperty("id") val id: String,
    @get:JsonProperty("features_by_purpose") val featureByPurpose: FeatureByPurpose,
    @get:JsonProperty("version_hash") val versionHash: String,
)
