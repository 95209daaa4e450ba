package se.synenia.media.reader.screens.archive.titleselectordialog

/**
 * A title in the archive's title filter; a disabled one (not searchable while searching) does not
 * count.
 */
data class TitleFilter(
    val id: Int,
    val name: String,
    val isSelected: Boolean,
    val isEnabled: Boolean,
    val isSearchable: Boolean,
    val type: Type,
) {
    enum class Type { TITLE }
}
