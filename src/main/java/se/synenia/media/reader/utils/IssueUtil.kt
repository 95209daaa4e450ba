package se.synenia.media.reader.utils

import se.synenia.domain.model.Issue
import se.synenia.domain.model.ReadingMode

object IssueUtil {
    /** The mode the issue is made for. */
    fun determineDefaultView(issue: Issue) = issue.readingMode

    /** The mode the issue is read in: replica only when it is made for it and has pages. */
    fun getReadingMode(issue: Issue) =
        if (determineDefaultView(issue) == ReadingMode.REPLICA && issue.hasReplica()) ReadingMode.REPLICA else ReadingMode.HTML

    /** Whether its articles or sections are drawn with templates. */
    fun requiresTemplates(issue: Issue) = issue.getAllTemplateNames().isNotEmpty()
}
