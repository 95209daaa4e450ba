/*
 * Builds one page of the reading activity's issue as HTML. newInstance stores either an article id
 * or a section id in the arguments. onCreateView finds the matching article or section in the
 * issue and builds its heading and body. It then searches the title's templates for one of that
 * name whose index file exists, wraps the content in it, and loads the result into a new WebView.
 */
package se.synenia.media.reader.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import se.synenia.domain.model.Article;
import se.synenia.domain.model.Issue;
import se.synenia.domain.model.Page;
import se.synenia.domain.model.Section;
import se.synenia.domain.model.TemplateInfo;
import se.synenia.media.reader.activity.ReadingModeActivity;
import se.synenia.media.reader.database.TemplateInfoDataSource;
import se.synenia.media.reader.utils.StorageUtils;

/**
 * A page drawn with its template: the template's index.html (unpacked on the device) with the
 * article's headline and body, or the section's name, in place of {{content}}, in a WebView based
 * in the template's directory. Without a template on the device the content is shown alone.
 */
public class HtmlViewPageFragment extends BaseFragment {
    private static final String ARG_ARTICLE_ID = "article_id";
    private static final String ARG_SECTION_ID = "section_id";

    public static HtmlViewPageFragment newInstance(Page page) {
        Bundle args = new Bundle();
        // An article takes precedence, so only one id is stored; a page with no article must have
        // a section, or getSection().getId() throws.
        if (page.getArticle() != null) {
            args.putInt(ARG_ARTICLE_ID, page.getArticle().getId());
        } else {
            args.putInt(ARG_SECTION_ID, page.getSection().getId());
        }
        HtmlViewPageFragment fragment = new HtmlViewPageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Issue issue = ((ReadingModeActivity) requireActivity()).getIssue();
        String templateName = null;
        String content = "";
        for (Article article : issue.getArticles()) {
            // The missing id reads as -1, so on a section page no article matches unless its id is
            // -1; the loop never breaks, so the last match wins.
            if (article.getId() == requireArguments().getInt(ARG_ARTICLE_ID, -1)) {
                templateName = article.getTemplateName();
                // The name is inserted without escaping, and a null body becomes empty: name
                // "News" with a null body gives "<h1>News</h1>".
                content = "<h1>" + article.getName() + "</h1>" + (article.getBody() == null ? "" : article.getBody());
            }
        }
        for (Section section : issue.getSections()) {
            if (section.getId() == requireArguments().getInt(ARG_SECTION_ID, -1)) {
                templateName = section.getTemplateName();
                content = "<h1>" + section.getName() + "</h1>";
            }
        }
        // The base URL stays null unless a template is read, so relative links in the page resolve
        // only against a template's directory.
        String baseUrl = null;
        String html = content;
        // Every template of the title is checked, and the last one that matches with an existing
        // index.html wins; a null templateName matches none.
        for (TemplateInfo template : TemplateInfoDataSource.getTemplateInfoList(issue.getTitleId())) {
            File index = new File(StorageUtils.getTemplateDir(template.getTitleId(), template.getChecksum()), "index.html");
            if (template.getName().equals(templateName) && index.exists()) {
                try {
                    // replace substitutes every occurrence of {{content}} in the template, not
                    // just the first.
                    html = new String(Files.readAllBytes(index.toPath()), StandardCharsets.UTF_8).replace("{{content}}", content);
                    baseUrl = index.getParentFile().toURI().toString();
                } catch (IOException e) {
                    // If the template can't be read, the page falls back to the bare content.
                    html = content;
                }
            }
        }
        WebView webView = new WebView(requireContext());
        // With a null base URL, the WebView uses about:blank as the page's origin.
        webView.loadDataWithBaseURL(baseUrl, html, "text/html", "utf-8", null);
        return webView;
    }
}
