/*
 * Narrows IssueComponentDataSource to the title ids of a group's members of the given type, in the
 * group's member order. A group with no member of that type yields a source with no titles, and so
 * with no issues.
 */
package se.synenia.media.reader.database;

import java.util.ArrayList;
import java.util.List;

import se.synenia.domain.model.TitleGroup;

/**
 * The cached issues of a title group's titles of one type (main or insert).
 */
public class TitleGroupIssueComponentDataSource extends IssueComponentDataSource {
    public TitleGroupIssueComponentDataSource(TitleGroup titleGroup, TitleGroup.TitleType titleType) {
        super(titleIds(titleGroup, titleType));
    }

    private static List<Integer> titleIds(TitleGroup titleGroup, TitleGroup.TitleType titleType) {
        List<Integer> ids = new ArrayList<>();
        for (TitleGroup.Member member : titleGroup.getTitles()) {
            if (member.getType() == titleType) {
                ids.add(member.getTitleId());
            }
        }
        return ids;
    }
}
