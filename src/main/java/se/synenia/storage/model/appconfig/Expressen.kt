/*
 * Maps the EXPRESSEN auth module setting to and from JSON. The constructor passes enabled and
 * show_login to Auth with the fixed AuthModule.EXPRESSEN.id, and it keeps config only when one is
 * given.
 */
package se.synenia.storage.model.appconfig

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

class Expressen @JsonCreator constructor(
    @param:JsonProperty("enabled")
    enabled: Boolean,
    @param:JsonProperty("show_login")
    showLogin: Boolean,
    @param:JsonProperty("config")
    @get:JsonProperty("config")
    val config: Config?,
) :
    Auth(AuthModule.EXPRESSEN.id, enabled, showLogin) {

    /**
     * Config itself is optional, but once it is present all four strings are non-null and must be
     * supplied.
     */
    data class Config(
        @param:JsonProperty("dcr_base_url")
        @get:JsonProperty("dcr_base_url")
        val dcrBaseUrl: String,
        @param:JsonProperty("dcr_static_client_id")
        @get:JsonProperty("dcr_static_client_id")
        val dcrStaticClientId: String,
        @param:JsonProperty("dcr_static_client_secret")
        @get:JsonProperty("dcr_static_client_secret")
        val dcrStaticClientSecret: String,
        @param:JsonProperty("software_id")
        @get:JsonProperty("software_id")
        val softwareId: String,
    )
}
