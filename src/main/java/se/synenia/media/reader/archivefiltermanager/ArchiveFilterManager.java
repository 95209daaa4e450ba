package se.synenia.media.reader.archivefiltermanager;

/**
 * The archive's title selection, kept between app starts.
 */
public interface ArchiveFilterManager {
    ArchiveFilterTitles getArchiveFilterTitles();

    /**
     * Stores the titles' selection; titles left out keep theirs.
     */
    void setArchiveFilterTitles(ArchiveFilterTitles titles);

    /**
     * Selects all titles again.
     */
    void resetIssueFilters();
}
