/*
 * Shows, inside the replica reader, the row of issues inserted in the context issue. When the
 * issue read is the context issue it is used directly. Otherwise the context issue is loaded from
 * local storage, blocking until the first result. The view is inflated, given the shown issue's
 * identifier, and destroyed along with the fragment's view.
 */
package se.synenia.media.reader.replica;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import se.synenia.domain.model.Issue;
import se.synenia.media.reader.R;
import se.synenia.media.reader.fragment.BaseFragment;
import se.synenia.media.reader.issuemanager.PrenlyIssueManager;

/**
 * The replica reader's row of the issues inserted in the issue read (with it, when it is one).
 */
public class ReplicaAttachmentsFragment extends BaseFragment {
    private ReplicaAttachmentsView view = null;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ReplicaActivity activity = (ReplicaActivity) requireActivity();
        Issue issue = activity.getIssue();
        Issue contextIssue = issue.getIdentifier().equals(activity.getContextIssueIdentifier()) ? issue
                : PrenlyIssueManager.getInstance().localLoadFullIssue(activity.getContextIssueIdentifier()).blockingFirst().data;
        view = (ReplicaAttachmentsView) inflater.inflate(R.layout.replica_attachments, container, false);
        view.init(issue.getIdentifier(), contextIssue == null ? null : contextIssue.getInsertIssues(), this);
        return view;
    }

    /**
     * A thumbnail came: the row is laid out again.
     */
    public void requestFullLayout() {
        // Does nothing before the view is created or after it is destroyed.
        if (view != null) {
            view.requestLayout();
        }
    }

    @Override
    public void onDestroyView() {
        // onCreateView sets the view each time it runs, so it is set here; clearing it turns later
        // requestFullLayout calls into no-ops.
        view.destroy();
        view = null;
        super.onDestroyView();
    }
}
