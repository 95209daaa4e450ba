package se.synenia.domain.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.PropertyNamingStrategies
import com.fasterxml.jackson.databind.annotation.JsonNaming
import org.joda.time.LocalDate

/**
 * A whole issue as the server sends it (issue.get) and the app keeps it on disk. The text
 * reader's pages are built from the main articles in their order, a section's front page going
 * before its first article; until createPages() runs they are built on first use.
 */
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy::class)
@JsonIgnoreProperties(ignoreUnknown = true)
class Issue(
    val id: String,
    val titleId: Int,
    val name: String,
    val slug: String? = null,
    val publicationDate: LocalDate,
    val readingMode: ReadingMode = ReadingMode.REPLICA,
    @JsonProperty("shareable") val isShareable: Boolean = false,
    val parts: List<IssuePart> = emptyList(),
    @JsonProperty("spreads") val replicaSpreads: List<ReplicaSpread> = emptyList(),
    val sections: List<Section> = emptyList(),
    articles: List<Article> = emptyList(),
    val insertIssues: List<InsertIssue> = emptyList(),
) {
    var articles: List<Article> = articles
        private set

    /** The insert issues once fetched; empty until then. */
    var insertedIssues: List<Issue> = emptyList()

    private var templateInfoList: List<TemplateInfo> = emptyList()
    private var pages: List<Page>? = null

    fun getIdentifier() = IssueIdentifier(titleId, id)

    fun hasReplica() = replicaSpreads.isNotEmpty()

    /** Adds the articles; one with the id of a held article replaces it. */
    fun putArticles(articles: List<Article>) {
        this.articles = (this.articles + articles).associateBy { it.id }.values.toList()
        pages = null
    }

    fun setTemplateInfoList(templateInfoList: List<TemplateInfo>) {
        this.templateInfoList = templateInfoList
    }

    fun createPages() {
        val result = ArrayList<Page>()
        var lastSection: Section? = null
        for (article in articles.filter { it.parentId == null }) {
            val section = sections.firstOrNull { it.id == article.sectionId }
            if (section != null && section != lastSection) {
                result.add(Page(null, section, templateInfo(section.templateName)))
            }
            lastSection = section
            result.add(Page(article, section, templateInfo(article.templateName)))
        }
        pages = result
    }

    private fun templateInfo(name: String?) = templateInfoList.firstOrNull { it.name == name }

    private fun allPages(): List<Page> = pages ?: createPages().let { pages!! }

    fun getPageCount() = allPages().size

    fun getPageByPosition(position: Int) = allPages()[position]

    /** The pages, with or without the section pages, numbered in that list. */
    fun getPages(includeSections: Boolean) =
        allPages().filter { includeSections || it.isArticle() }.mapIndexed { i, page -> PageInfo(page, i) }

    /** The article's pages, numbered as in the page list of the issue's reading mode. */
    fun getArticlePages(articleId: Int) =
        getPages(readingMode != ReadingMode.REPLICA).filter { it.page.article?.id == articleId }

    fun getArticleChildrenMap(): Map<Int, List<Article>> =
        articles.filter { it.parentId != null }.groupBy { it.parentId!! }

    fun getAllTemplateNames(): Set<String> =
        (articles.mapNotNull { it.templateName } + sections.mapNotNull { it.templateName }).toSet()

    fun getIssuePartById(id: Int) = parts.firstOrNull { it.id == id }

    fun getReplicaSpreadPosition(spread: ReplicaSpread) = replicaSpreads.indexOf(spread)

    fun getReplicaSpreadByPage(page: ReplicaPage) = replicaSpreads.firstOrNull { page in it.pages }

    companion object {
        @JvmStatic
        fun readJson(json: String): Issue = DomainJson.mapper.readValue(json, Issue::class.java)
    }
}
