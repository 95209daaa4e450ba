package se.synenia.media.reader.screens.archive.titleselectordialog

/**
 * The archive's titles and which are selected.
 */
data class TitleFilterList(
    @JvmField val isAllSelected: Boolean,
    val titles: List<TitleFilter>,
    val isSingleTitleSelection: Boolean,
) {
    /** The selected titles that count now. */
    fun getEnabledTitles() = titles.filter { it.isSelected && it.isEnabled }

    fun titleCount() = titles.size

    fun getSelectedTitleIds() = titles.filter { it.isSelected }.map { it.id }

    fun getSelectedSearchableTitleIds() = titles.filter { it.isSelected && it.isSearchable }.map { it.id }

    fun hasSearchableTitles() = titles.any { it.isSelected && it.isSearchable }
}
