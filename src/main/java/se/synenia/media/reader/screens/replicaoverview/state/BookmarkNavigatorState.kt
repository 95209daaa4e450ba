package se.synenia.media.reader.screens.replicaoverview.state

/** The part in view and whether there are parts before and after it. */
data class BookmarkNavigatorState(val name: String, val hasAfter: Boolean, val hasBefore: Boolean)
