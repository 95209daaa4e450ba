package se.synenia.media.reader.widget.startpage;

import java.util.Objects;

import se.synenia.domain.model.IssueInfo;

/**
 * An issue as a carousel shows it: at position order, with an optional label under its name.
 */
public class IssueViewData {
    public final IssueInfo issueInfo;
    public final String label;
    public final int order;

    public IssueViewData(IssueInfo issueInfo, String label, int order) {
        this.issueInfo = issueInfo;
        this.label = label;
        this.order = order;
    }

    public String getIssueId() {
        return issueInfo.getIssueId();
    }

    public boolean hasSameContent(IssueViewData other) {
        return issueInfo.equals(other.issueInfo) && Objects.equals(label, other.label);
    }
}
