package se.synenia.media.reader.utils

import se.synenia.domain.model.Issue
import se.synenia.domain.model.Title
import se.synenia.media.reader.database.TitleCache

object IssueTitleFinder {
    /**
     * The issue's title from the title cache; when it isn't there, the titles saved on the device
     * are taken into the cache first. Null for a title the app doesn't know.
     */
    fun getAndSaveTitleForIssue(issue: Issue): Title? =
        TitleCache.getTitle(issue.titleId) ?: TitleCache.load().let { TitleCache.getTitle(issue.titleId) }
}
