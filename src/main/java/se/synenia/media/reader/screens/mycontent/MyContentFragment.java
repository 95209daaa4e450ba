package se.synenia.media.reader.screens.mycontent;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import autodispose2.AutoDispose;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;

import se.synenia.domain.model.IssueInfo;
import se.synenia.media.reader.R;
import se.synenia.media.reader.fragment.BaseFragment;
import se.synenia.media.reader.issuemanager.IssueManager;
import se.synenia.media.reader.issuemanager.PrenlyIssueManager;
import se.synenia.media.reader.screens.adapter.ArchiveAdapterItemConverter;
import se.synenia.media.reader.screens.adapter.GridItemWithPadding;
import se.synenia.media.reader.screens.adapter.PreviewItemAnimator;
import se.synenia.media.reader.screens.adapter.PublicationPreviewAdapter;
import se.synenia.media.reader.screens.adapter.PublicationPreviewAdapter.PublicationPreviewActions;
import se.synenia.media.reader.screens.adapter.PublicationPreviewGridLayoutUtil;
import se.synenia.media.reader.screens.adapter.items.PublicationPreviewAdapterItem;
import se.synenia.media.reader.screens.archive.datasource.items.SearchSourceItem;
import se.synenia.media.reader.screens.mycontent.favorites.FavoritesFragment;
import se.synenia.media.reader.service.issuedownloadservice.IssueDownloadService;

/**
 * The my content tab: the favourite titles, and the issues downloaded to the device (readable
 * offline), which open on a tap and are removed with their remove button.
 */
public class MyContentFragment extends BaseFragment {
    private final IssueManager issueManager = PrenlyIssueManager.getInstance();
    private final ArchiveAdapterItemConverter converter = new ArchiveAdapterItemConverter();
    private final PublicationPreviewAdapter adapter = new PublicationPreviewAdapter();
    private View noDownloadsView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_content, container, false);
        noDownloadsView = view.findViewById(R.id.no_downloads);
        RecyclerView list = view.findViewById(R.id.downloaded_list);
        list.setLayoutManager(new GridLayoutManager(getContext(), PublicationPreviewGridLayoutUtil.getSpanCount(getContext())));
        list.addItemDecoration(new GridItemWithPadding());
        list.setItemAnimator(new PreviewItemAnimator());
        adapter.setHasStableIds(true);
        list.setAdapter(adapter);
        if (getChildFragmentManager().findFragmentById(R.id.favorites_container) == null) {
            getChildFragmentManager().beginTransaction().add(R.id.favorites_container, FavoritesFragment.Companion.newInstance()).commit();
        }
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Observable.combineLatest(issueManager.downloadedIssuesStream(), issueManager.getIssueDownloadStatusFlow(),
                        IssueDownloadService.issueOpenInProgressFlow, (issues, downloads, opening) -> {
                            List<PublicationPreviewAdapterItem> items = new ArrayList<>();
                            for (IssueInfo issue : issues) {
                                if (issue != null) {
                                    items.add(converter.sourceToAdapterItem(new SearchSourceItem.IssueSource(issue), opening, downloads));
                                }
                            }
                            return items;
                        })
                .observeOn(AndroidSchedulers.mainThread())
                .to(AutoDispose.autoDisposable(scope))
                .subscribe(items -> {
                    adapter.setItems(items);
                    noDownloadsView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
                });
        adapter.getActionStream().to(AutoDispose.autoDisposable(scope)).subscribe(action -> {
            if (action instanceof PublicationPreviewActions.OpenIssue) {
                IssueDownloadService.forIssue(((PublicationPreviewActions.OpenIssue) action).getItem().getIssueIdentifier()).open();
            } else if (action instanceof PublicationPreviewActions.DeleteClickAction) {
                issueManager.deleteDownloadedIssue(((PublicationPreviewActions.DeleteClickAction) action).getItem().getIssueIdentifier());
            }
        });
    }
}
