package se.synenia.media.reader.screens.titlepage

/** The token of the title's favourite icon: what the title is now. */
enum class Favorite { FAVORITE, NOT_FAVORITE }
