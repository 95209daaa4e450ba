package se.synenia.prenlyapi.api.model.appconfig

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import se.synenia.storage.model.appconfig.DidomiCmp
import se.synenia.storage.model.appconfig.FeatureByPurpose

/**
 * Consent-management settings; id names the platform (only "didomi" is known).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class CmpTO(
    @JsonProperty("id") val id: String,
    @JsonProperty("features_by_purpose") val featuresByPurpose: FeatureByPurpose,
    @JsonProperty("version_hash") val versionHash: String,
    @JsonProperty("config") val config: DidomiCmp.Config,
)
