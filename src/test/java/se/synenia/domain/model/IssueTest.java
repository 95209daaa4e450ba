/*
 * Parses an HTML-mode issue with Issue.readJson, attaches one template, builds its pages with
 * createPages and checks the result. Each section page comes before that section's top-level
 * articles, in JSON order. An article with a parent becomes its parent's child instead of a page.
 * The test also checks page positions, the template link and the replica spread found for a page.
 */
package se.synenia.domain.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import java.util.List;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.junit.Test;

public class IssueTest {
    /**
     * Two sections and four articles: 501 and 503 are in News and 504 is in Sport. Article 502 has
     * only a parent_id of 501 and no section. One spread with part_slug news holds the single
     * replica page.
     */
    private static final String ISSUE = "{\"id\":\"1001\",\"title_id\":1,\"name\":\"Daily\",\"publication_date\":\"2026-12-01\","
            + "\"reading_mode\":\"html\",\"parts\":[{\"id\":11,\"first_article_id\":501}],"
            + "\"spreads\":[{\"id\":0,\"part_slug\":\"news\",\"pages\":[{\"id\":1,\"page_number\":1,\"image_media\":{\"id\":\"m1\"}}]}],"
            + "\"sections\":[{\"id\":21,\"name\":\"News\",\"template_name\":\"section\"},{\"id\":22,\"name\":\"Sport\"}],"
            + "\"articles\":[{\"id\":501,\"name\":\"A\",\"section_id\":21,\"template_name\":\"article\"},"
            + "{\"id\":502,\"name\":\"Fact box\",\"parent_id\":501},"
            + "{\"id\":503,\"name\":\"B\",\"section_id\":21},"
            + "{\"id\":504,\"name\":\"C\",\"section_id\":22}]}";

    @Test
    public void parsedIssueBuildsPagesInArticleOrderWithSectionPages() {
        Issue issue = Issue.readJson(ISSUE);
        TemplateInfo article = new TemplateInfo(1, "article", "c1", new DateTime());
        issue.setTemplateInfoList(List.of(article));
        issue.createPages();

        List<PageInfo> pages = issue.getPages(true);
        // Five pages: two section pages plus articles 501, 503 and 504; article 502 makes none.
        assertEquals(5, pages.size());
        assertEquals("News", pages.get(0).getPage().getSection().getName());
        assertFalse(pages.get(0).getPage().isArticle());
        assertEquals(501, pages.get(1).getPage().getArticle().getId());
        // Page 501, whose template_name is article, must hold the very TemplateInfo object set
        // above.
        assertSame(article, pages.get(1).getPage().getTemplateInfo());
        assertEquals(503, pages.get(2).getPage().getArticle().getId());
        assertEquals("Sport", pages.get(3).getPage().getSection().getName());
        assertEquals(504, pages.get(4).getPage().getArticle().getId());

        assertEquals(List.of(501, 503, 504), issue.getPages(false).stream()
                .map(info -> info.getPage().getArticle().getId()).collect(Collectors.toList()));
        // The position counts section pages: News is 0 and 501 is 1, so 503 is 2.
        assertEquals(2, issue.getArticlePages(503).get(0).getPosition());
        assertEquals("Fact box", issue.getArticleChildrenMap().get(501).get(0).getName());
        ReplicaPage page = issue.getReplicaSpreads().get(0).getPages().get(0);
        assertEquals("news", issue.getReplicaSpreadByPage(page).getPartSlug());
    }
}
