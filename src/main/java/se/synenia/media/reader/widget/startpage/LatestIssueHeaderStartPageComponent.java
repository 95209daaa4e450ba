/*
 * Start page component that inflates a header layout, wraps its header container in an
 * IssueViewHolder, and asks the API request handler for the title's newest issue. A found issue is
 * written to IssueInfoCache and bound on the main thread; no issue, or a failed request, hides the
 * view. Either way the component then marks itself finished, which posts the progress event. Most
 * lifecycle callbacks do nothing.
 */
package se.synenia.media.reader.widget.startpage;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import se.synenia.domain.model.IssueInfo;
import se.synenia.domain.model.net.DataResult;
import se.synenia.domain.model.startpage.LatestIssueHeaderStartPageComponentParams;
import se.synenia.media.reader.R;
import se.synenia.media.reader.database.IssueInfoCache;
import se.synenia.media.reader.issuemanager.PrenlyIssueManager;
import se.synenia.media.reader.net.apiRequestHandle.ApiRequestHandler;
import se.synenia.media.reader.thread.Dispatch;

/**
 * The newest issue of a title as a large cover in R.id.header_container; the start page's top bar
 * fills in as it scrolls away. Hides when the title has no issue.
 */
public class LatestIssueHeaderStartPageComponent extends StartPageProgressComponent {
    private final LatestIssueHeaderStartPageComponentParams params;
    /**
     * Null until create runs, so invalidate must come after create.
     */
    private View view;

    public LatestIssueHeaderStartPageComponent(LatestIssueHeaderStartPageComponentParams params) {
        this.params = params;
    }

    @Override
    public View create(Context context, ViewGroup parent, StartPageView startPageView, Bundle savedInstanceState, String keyPrefix) {
        view = LayoutInflater.from(context).inflate(R.layout.start_page_component_latest_issue_header, parent, false);
        IssueViewHolder holder = new IssueViewHolder(view.findViewById(R.id.header_container));
        ApiRequestHandler.postRequest(() -> {
            // A limit of 1: only the newest issue is needed.
            DataResult<List<IssueInfo>> result = PrenlyIssueManager.getInstance().requestLatestIssues(params.getTitle(), 1, null);
            // A failed result counts as no issues, so the header hides instead of waiting.
            List<IssueInfo> issues = result.indicatesSuccess() ? result.getData() : List.of();
            // Only a non-empty answer is written to the cache, so a failure writes no empty list.
            if (!issues.isEmpty()) IssueInfoCache.update(params.getTitle(), issues);
            // View changes happen on the main thread, after the request has finished in the
            // background.
            Dispatch.async.main(() -> {
                if (issues.isEmpty()) view.setVisibility(View.GONE);
                else holder.bind(new IssueViewData(issues.get(0), null, 0));
                // Set after the view is hidden or bound, so listeners of the progress event see
                // the final state.
                setFinished(true);
            });
        });
        return view;
    }

    @Override
    public void onDestroyView() {
    }

    @Override
    public void onDestroyEntry() {
    }

    @Override
    public void invalidate() {
        // Hides the header rather than reloading it; it stays hidden until create builds a new
        // view.
        view.setVisibility(View.GONE);
    }

    @Override
    public void onSaveInstanceState(Bundle outState, String keyPrefix) {
    }

    @Override
    public void hidePlaceholder() {
    }

    @Override
    public boolean shouldAddToScrollView() {
        // Returns true, so this component's view goes into the start page's scroll view.
        return true;
    }

    @Override
    public void setupContent() {
    }
}
