/*
 * Turns an article into the ordered list of fragments the reader shows. The headline is always
 * first, at index 0. Then each p and h1–h6 block of the body follows in body order, a p as body
 * text and any heading as a subheading, each indexed by its position in the list. The article's
 * media come last. Images come before videos, and every one is given the index of the next free
 * slot.
 */
package se.synenia.media.reader.model.articlereader;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import se.synenia.domain.model.Article;
import se.synenia.domain.model.Issue;
import se.synenia.domain.model.Media;
import se.synenia.domain.model.Video;

/**
 * Makes the fragments of an article for the text reader: its headline, then the paragraphs and
 * headings of its HTML body, then its media (one image alone, more than one or videos in a
 * slideshow).
 */
public final class ArticleParser {
    /**
     * The backreference makes the closing tag match the opening one. DOTALL lets a block span
     * lines. The lazy group stops at the first such closing tag.
     */
    private static final Pattern BLOCK = Pattern.compile("<(p|h[1-6])\\b[^>]*>(.*?)</\\1>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

    private ArticleParser() {
    }

    public static List<DocumentFragment> parse(Issue issue, Article article) {
        List<DocumentFragment> fragments = new ArrayList<>();
        fragments.add(new FragmentParagraph(ParagraphType.HEADLINE, article.getName(), 0));
        String body = article.getBody() == null ? "" : article.getBody();
        Matcher block = BLOCK.matcher(body);
        while (block.find()) {
            fragments.add(new FragmentParagraph(block.group(1).equalsIgnoreCase("p") ? ParagraphType.BODY : ParagraphType.SUBHEADING,
                    block.group(2), fragments.size()));
        }
        // A body with text but no matched block, such as plain "Hello", becomes one body paragraph
        // at index 1.
        if (fragments.size() == 1 && !body.trim().isEmpty()) {
            fragments.add(new FragmentParagraph(ParagraphType.BODY, body, 1));
        }
        List<DocumentFragment> media = new ArrayList<>();
        for (Media item : article.getMedia()) {
            media.add(new FragmentImageReference(issue, article, item.getId(), fragments.size()));
        }
        for (Video video : article.getVideos()) {
            media.add(new FragmentVideoReference(issue, article, video.getHash(), fragments.size()));
        }
        // A lone image is added directly. Two images, or any video even alone, go together into
        // one inline container sharing one index.
        if (media.size() == 1 && media.get(0) instanceof FragmentImageReference) {
            fragments.add(media.get(0));
        } else if (!media.isEmpty()) {
            FragmentMediaContainer container = new FragmentMediaContainer(issue, article, fragments.size(), Presentation.INLINE);
            media.forEach(container::addFragment);
            fragments.add(container);
        }
        return fragments;
    }
}
