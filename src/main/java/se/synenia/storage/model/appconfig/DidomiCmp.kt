/*
 * Holds one consent-module setup mapped to and from JSON. Jackson builds it through the annotated
 * constructor, which hands the purpose mapping and version hash to CmpStorageModel along with the
 * fixed CmpType.DIDOMI_CMP id. The nested Config holds the module's own key, purpose ids and
 * vendor lists.
 */
package se.synenia.storage.model.appconfig

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * The id never comes from JSON: it is always CmpType.DIDOMI_CMP.id, whatever the input holds.
 */
class DidomiCmp @JsonCreator constructor(
    @param:JsonProperty("features_by_purpose")
    featureByPurpose: FeatureByPurpose,
    @param:JsonProperty("version_hash")
    versionHash: String,
    @param:JsonProperty("config")
    @get:JsonProperty("config")
    val config: Config,
) : CmpStorageModel(id = CmpType.DIDOMI_CMP.id, featureByPurpose = featureByPurpose, versionHash = versionHash) {

    data class Config(
        @param:JsonProperty("api_key")
        @get:JsonProperty("api_key")
        val apiKey: String,
        @param:JsonProperty("purpose_ids")
        @get:JsonProperty("purpose_ids")
        val purposeIds: PurposeIds,
        @param:JsonProperty("vendor_ids_by_feature")
        @get:JsonProperty("vendor_ids_by_feature")
        val vendorIdsByFeature: Map<String, List<String>>,
    ) {
        /**
         * Each purpose id is nullable, so a null value is stored as null and does not fail the
         * whole config.
         */
        data class PurposeIds(
            @param:JsonProperty("functional")
            @get:JsonProperty("functional")
            val functional: String?,
            @param:JsonProperty("analytical")
            @get:JsonProperty("analytical")
            val analytical: String?,
            @param:JsonProperty("marketing")
            @get:JsonProperty("marketing")
            val marketing: String?,
        )
    }
}
