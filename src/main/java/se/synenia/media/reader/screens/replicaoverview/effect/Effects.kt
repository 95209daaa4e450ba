package se.synenia.media.reader.screens.replicaoverview.effect

import se.synenia.domain.model.IssueIdentifier

/** A message to show the user. */
data class ErrorMessageEffect(val message: String)

/** Open the issue at the spread and page. */
data class OpenPageEffect(val issueIdentifier: IssueIdentifier, val spreadId: Int, val page: Int)
