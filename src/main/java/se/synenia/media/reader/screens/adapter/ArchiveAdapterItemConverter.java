/*
 * Turns one SearchSourceItem into the row that PublicationPreviewAdapter shows. An IssueSource
 * becomes an IssueArchiveItem, and a HitSource becomes an article or a page hit row. Every row's
 * loading flag is a lookup of an OpeningIssue key in the opening set. An issue card also takes its
 * DownloadProgress from the downloads map by identifier. Title names come from TitleCache for
 * every row.
 */
package se.synenia.media.reader.screens.adapter;

import java.util.Map;
import java.util.Set;

import se.synenia.domain.model.IssueIdentifier;
import se.synenia.domain.model.IssueInfo;
import se.synenia.domain.model.Title;
import se.synenia.domain.model.archive.ArchiveSearchResult;
import se.synenia.media.reader.database.TitleCache;
import se.synenia.media.reader.issuemanager.PrenlyIssueManager;
import se.synenia.media.reader.screens.adapter.items.IssueArchiveItem;
import se.synenia.media.reader.screens.adapter.items.PublicationPreviewAdapterItem;
import se.synenia.media.reader.screens.adapter.items.SearchArticleItem;
import se.synenia.media.reader.screens.adapter.items.SearchReplicaItem;
import se.synenia.media.reader.screens.archive.datasource.items.SearchSourceItem;
import se.synenia.media.reader.service.issuedownloadservice.OpeningIssue;

/**
 * Makes the list row of an archive page element: an issue card with its download state, or an
 * article or page hit. A row is loading while its issue opens (at that article for an article hit).
 */
public class ArchiveAdapterItemConverter {
    public PublicationPreviewAdapterItem sourceToAdapterItem(
            SearchSourceItem item,
            Set<OpeningIssue> opening,
            Map<IssueIdentifier, PrenlyIssueManager.DownloadProgress> downloads) {
        if (item instanceof SearchSourceItem.IssueSource) {
            IssueInfo issue = ((SearchSourceItem.IssueSource) item).getIssue();
            IssueIdentifier id = issue.getIdentifier();
            // The card is loading only while its issue opens with a null article id. downloads.get
            // gives null for an issue with no entry, which the card treats as never downloaded.
            return new IssueArchiveItem(id, titleName(id), issue.getName(), issue.getThumbnail(),
                    opening.contains(new OpeningIssue(id, null)), downloads.get(id));
        }
        // SearchSourceItem is sealed with two subclasses, so whatever is not an IssueSource is a
        // HitSource.
        ArchiveSearchResult.Hit hit = ((SearchSourceItem.HitSource) item).getHit();
        IssueIdentifier id = hit.getIssueIdentifier();
        // Any hit type other than article becomes a page (replica) row below.
        if (hit.getType() == ArchiveSearchResult.Type.article) {
            // An article hit is loading only when its issue opens at this same article id.
            return new SearchArticleItem(id, hit.getArticleId(), titleName(id), hit.getPublicationDate(), hit.getHeadline(),
                    hit.getExcerpt(), hit.getFooter(), hit.getMedia(), opening.contains(new OpeningIssue(id, hit.getArticleId())));
        }
        // A page hit uses the null-article key, the same key as an issue card, so it shows loading
        // whenever its whole issue opens.
        return new SearchReplicaItem(id, hit.getSpreadId(), hit.getPageNumber(), titleName(id), hit.getPublicationDate(),
                hit.getBody(), hit.getMedia(), hit.getBoxes(), opening.contains(new OpeningIssue(id, null)));
    }

    /**
     * Returns the empty string when TitleCache has no title for the identifier's titleId.
     */
    private static String titleName(IssueIdentifier id) {
        Title title = TitleCache.getTitle(id.getTitleId());
        return title != null ? title.getName() : "";
    }
}
