package se.synenia.domain.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * A product sold in the app store: purchaseType "product" (one issue) or "subscription", sold
 * under productName for the listed titles.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class InAppProducts(
    @JvmField @JsonProperty("purchase_type") val purchaseType: String,
    @JvmField @JsonProperty("active") val active: Boolean,
    @JvmField @JsonProperty("title_ids") val titleIds: List<Int>,
    @JvmField @JsonProperty("product_name") val productName: String?,
)
