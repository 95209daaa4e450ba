package se.synenia.domain.model

/**
 * The group's titles found among titles, in the group's order; only those of the given type when
 * one is given.
 */
@JvmOverloads
fun TitleGroup.getTitles(titles: Collection<Title>, type: TitleGroup.TitleType? = null): List<Title> =
    this.titles.filter { type == null || it.type == type }
        .mapNotNull { member -> titles.firstOrNull { it.id == member.titleId } }
