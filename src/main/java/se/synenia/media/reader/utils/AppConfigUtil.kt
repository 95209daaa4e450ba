package se.synenia.media.reader.utils

import se.synenia.domain.model.AppConfig
import se.synenia.domain.model.DomainJson

object AppConfigUtil {
    /** The stored app config; null when there is none. Fails on JSON that is not an app config. */
    fun domainAppConfigFromJson(json: String?): AppConfig? = json?.let { DomainJson.mapper.readValue(it, AppConfig::class.java) }
}
