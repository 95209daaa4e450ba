package se.synenia.media.reader.utils

import com.fasterxml.jackson.module.kotlin.readValue
import se.synenia.domain.model.DomainJson
import se.synenia.domain.model.Title
import se.synenia.domain.model.TitleGroup

/**
 * Reads the stored title groups (a JSON array as the server sent it).
 */
object TitleGroupUtil {
    fun readJsonListWithoutTitles(json: String): List<TitleGroup> = DomainJson.mapper.readValue(json)

    /** Only the groups that hold one of the titles. */
    fun readJsonList(json: String, titles: List<Title>): List<TitleGroup> {
        val ids = titles.map { it.id }.toSet()
        return readJsonListWithoutTitles(json).filter { group -> group.titleIds.any { it in ids } }
    }
}
