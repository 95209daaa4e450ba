package se.synenia.domain.model

/**
 * One page of the text reader: an article (with its section), or a section's own front page
 * (article null). templateInfo is the template it is drawn with, when one is known.
 */
data class Page(
    val article: Article?,
    val section: Section?,
    val templateInfo: TemplateInfo?,
) {
    fun isArticle() = article != null

    fun isSection() = article == null && section != null
}
