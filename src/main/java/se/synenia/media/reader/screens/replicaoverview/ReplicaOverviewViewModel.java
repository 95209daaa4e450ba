/*
 * Builds the item list for a replica overview screen and handles the actions on it: expanding and
 * collapsing issues, stepping between bookmarks and opening a page. Issue data goes into
 * IssueDataManager, whose itemStream is flattened and combined with the set of expanded issue
 * identifiers in selectedIssueSubject. Only first-page items of each issue and spread items of
 * expanded issues reach itemsStream. setPrimaryIssue should run before the other actions, since it
 * sets the selected issue and spread that item creation and openIssue read. Errors, page opening
 * and bookmark scrolling go out as single events through publish subjects.
 */
package se.synenia.media.reader.screens.replicaoverview;

import android.app.Application;

import autodispose2.AutoDispose;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.BehaviorSubject;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import se.synenia.domain.model.HttpError;
import se.synenia.domain.model.InsertIssue;
import se.synenia.domain.model.Issue;
import se.synenia.domain.model.IssueIdentifier;
import se.synenia.domain.model.net.DataResult;
import se.synenia.media.reader.activity.ReadingModeActivity;
import se.synenia.media.reader.activity.SyneniaReaderApplication;
import se.synenia.media.reader.base.R;
import se.synenia.media.reader.database.IssueInfoCache;
import se.synenia.media.reader.issuemanager.IssueManager;
import se.synenia.media.reader.issuemanager.PrenlyIssueManager;
import se.synenia.media.reader.screens.replicaoverview.adapter.items.Bookmark;
import se.synenia.media.reader.screens.replicaoverview.adapter.items.FirstPageItem;
import se.synenia.media.reader.screens.replicaoverview.adapter.items.IssueData;
import se.synenia.media.reader.screens.replicaoverview.adapter.items.IssueDataManager;
import se.synenia.media.reader.screens.replicaoverview.adapter.items.ItemFactory;
import se.synenia.media.reader.screens.replicaoverview.adapter.items.OverviewItem;
import se.synenia.media.reader.screens.replicaoverview.adapter.items.SpreadItem;
import se.synenia.media.reader.screens.replicaoverview.effect.ErrorMessageEffect;
import se.synenia.media.reader.screens.replicaoverview.effect.OpenPageEffect;
import se.synenia.media.reader.screens.replicaoverview.state.BookmarkNavigatorState;
import se.synenia.media.reader.service.issuedownloadservice.IssueDownloadService;
import se.synenia.media.reader.utils.ArrayUtils;
import se.synenia.media.reader.utils.AutoDisposeViewModel;
import se.synenia.media.reader.utils.ConnectivityUtils;

public class ReplicaOverviewViewModel extends AutoDisposeViewModel {
	/**
	 * Shared issue loader used for the primary, context and expanded issues.
	 */
	private final IssueManager issueManager = PrenlyIssueManager.getInstance();
	/**
	 * Holds the latest hovered bookmark, which navigateToBookmark reads with getValue;
	 * bookmarkStream emits nothing until a first bookmark arrives here, because combineLatest
	 * needs a value from every source.
	 */
	private final BehaviorSubject<Bookmark> hoveredBookmarkSubject = BehaviorSubject.create();
	/**
	 * Emits the position in the filtered item list that the view should scroll to.
	 */
	private final PublishSubject<Integer> goToBookmarkEventSubject = PublishSubject.create();
	public final Observable<Integer> goToBookmarkEventStream = goToBookmarkEventSubject.hide().observeOn(AndroidSchedulers.mainThread());
	/**
	 * Holds the data of each issue and their display order; its itemStream is the source of every
	 * item list.
	 */
	private IssueDataManager issueDataManager = new IssueDataManager();
	// Whether display items are created with the issue title.
	private boolean showTitle = true;
	// Guards against opening more than one issue at a time.
	private boolean isOpeningIssue = false;

	/**
	 * Identifies the issue open in reading mode; openIssue compares against it to decide whether a
	 * download is needed.
	 */
	private IssueIdentifier selectedIssueIdentifier;
	private int selectedSpreadPos;
	/**
	 * Identifiers of expanded issues; starting with an empty list lets combineLatest emit as soon
	 * as the first items arrive.
	 */
	private BehaviorSubject<List<IssueIdentifier>> selectedIssueSubject = BehaviorSubject.createDefault(new ArrayList<>());

	private PublishSubject<ErrorMessageEffect> errorMessageSubject;
	public final Observable<ErrorMessageEffect> errorMessageStream;
	/**
	 * Unlike the error stream, this one is not moved to the main thread, so events arrive on
	 * whichever thread calls onNext, including the download callback's.
	 */
	private PublishSubject<OpenPageEffect> openReplicaPageSubject;
	public final Observable<OpenPageEffect> openReplicaPageStream;

	private Observable<List<OverviewItem>> itemsOverviewStream;
	private final Observable<List<OverviewItem>> filteredItemStream;
	public final Observable<List<OverviewItem>> itemsStream;
	public final Observable<BookmarkNavigatorState> bookmarkStream;

	public ReplicaOverviewViewModel(Application application) {
		super(application);

		errorMessageSubject = PublishSubject.create();
		errorMessageStream = errorMessageSubject.hide().observeOn(AndroidSchedulers.mainThread());
		openReplicaPageSubject = PublishSubject.create();
		openReplicaPageStream = openReplicaPageSubject.hide();

		// Each emission of the manager's issue list becomes one flat item list in the manager's
		// order.
		itemsOverviewStream = issueDataManager.itemStream.map(this::generateDisplayItems);
		Observable<List<OverviewItem>> itemsOverviewObservable = itemsOverviewStream.hide();
		Observable<List<IssueIdentifier>> selectedIssueObservable = selectedIssueSubject.hide();
		// Re-filters whenever either the items or the expanded set changes; distinctUntilChanged
		// drops a result equal element by element to the previous one.
		filteredItemStream = Observable.combineLatest(itemsOverviewObservable, selectedIssueObservable,
				(items, expandedIssues) -> createOverviewItems(expandedIssues, items))
				.distinctUntilChanged();
		this.itemsStream = this.filteredItemStream.observeOn(AndroidSchedulers.mainThread());

		Observable<Bookmark> hoveredBookmarkObservable = hoveredBookmarkSubject.hide();

		// The item stream here acts only as a trigger, so the navigator state is recomputed
		// whenever the displayed items change.
		this.bookmarkStream = Observable.combineLatest(hoveredBookmarkObservable, issueDataManager.bookmarkStream, this.itemsStream,
				ReplicaOverviewViewModel::createNavigatorState)
				.distinctUntilChanged().observeOn(AndroidSchedulers.mainThread());
	}

	public void setPrimaryIssue(ReadingModeActivity.IssueContainer issueContainer, int spreadId) {
		this.selectedSpreadPos = spreadId;
		selectedIssueIdentifier = issueContainer.getIssue().getIdentifier();
		// Clearing first means data from a previously shown issue cannot mix into the new list.
		issueDataManager.clear(); // Clear all issue data.

		// If the context issue is not the issue itself.
		boolean showReplicaTitle = issueContainer.getContextIssueIdentifier() != null
				&& !issueContainer.getIssue().getIdentifier().equals(issueContainer.getContextIssueIdentifier());
		// Titles are also shown when the issue has inserts, so an issue without context and
		// without inserts is listed untitled.
		showTitle = showReplicaTitle || !issueContainer.getIssue().getInsertIssues().isEmpty();

		List<IssueData> primaryIssueAttachments = new ArrayList<>();
		// The primary issue gets its full item list, while each insert gets only a first-page item
		// via createAttachmentData.
		primaryIssueAttachments.add(new IssueData(issueContainer.getIssue().getIdentifier(),
				ItemFactory.createDisplayObjectsForIssue(
						issueContainer.getIssue(), selectedIssueIdentifier, selectedSpreadPos, showTitle),
				true));
		primaryIssueAttachments.addAll(createAttachmentData(issueContainer.getIssue().getInsertIssues()));
		List<IssueIdentifier> primaryIdentifiers = ArrayUtils.convert(primaryIssueAttachments,
				IssueData::getIssueIdentifier);

		issueDataManager.setData(primaryIssueAttachments);
		// Expands the primary issue so its spreads pass the filter; a fetch is started only if the
		// manager reports it as not loaded.
		expandIssueAndFetchIfNeeded(issueContainer.getIssue().getIdentifier());
		issueDataManager.updateOrder(primaryIdentifiers);

		// The context issue's items and inserts are merged in later by updateIssueContextData; the
		// subscription ends with this view model through AutoDispose.
		if (showReplicaTitle) {
			issueManager.loadIssue(issueContainer.getContextIssueIdentifier())
					.to(AutoDispose.autoDisposable(this))
					.subscribe(ReplicaOverviewViewModel.this::updateIssueContextData);
		}
	}

	/**
	 * The issue is marked expanded at once, even while its fetch is pending; a failed fetch
	 * collapses it again in updateIssueData.
	 */
	public void expandIssueAndFetchIfNeeded(IssueIdentifier identifier) {
		if (!issueDataManager.isIssueLoaded(identifier)) {
			fetchIssue(identifier);
		}
		addSelectedIssue(identifier);
	}

	public void fetchIssue(IssueIdentifier identifier) {
		issueManager.loadIssue(identifier)
				.to(AutoDispose.autoDisposable(this))
				.subscribe(result -> this.updateIssueData(identifier, result));
	}

	/**
	 * On success the issue's full items replace its entry in the manager. On failure an error
	 * event is emitted and the issue is collapsed.
	 */
	private void updateIssueData(IssueIdentifier identifier, DataResult<Issue> dataResult) {
		if (dataResult.data != null) {
			List<OverviewItem> items = ItemFactory.createDisplayObjectsForIssue(
					dataResult.data, selectedIssueIdentifier, selectedSpreadPos, showTitle);
			IssueData data = new IssueData(dataResult.data.getIdentifier(), items, true);

			issueDataManager.updateIssueData(data);
		} else {
			// A Prenly HTTP error shows its own localized message.
			if (dataResult.error instanceof HttpError.PrenlyHttpError) {
				HttpError.PrenlyHttpError error = (HttpError.PrenlyHttpError) dataResult.error;
				errorMessageSubject.onNext(new ErrorMessageEffect(error.getLocalizedMessage()));
			} else if ((dataResult.error instanceof HttpError.ServerUnreachableError && dataResult.error.getCause() instanceof SocketTimeoutException)
					|| (dataResult.error.getCause() instanceof  UnknownHostException)) {
				String errorMessage;

				if (ConnectivityUtils.isConnectedToInternet()) {
					errorMessage = SyneniaReaderApplication.getContext().getString(R.string.connection_error_server_unavailable_instructions);
				} else {
					errorMessage = SyneniaReaderApplication.getContext().getString(R.string.connection_error_instructions_retry);
				}


				errorMessageSubject.onNext(new ErrorMessageEffect(errorMessage));
			} else {
				String message = SyneniaReaderApplication.getContext().getString(R.string.an_error_occurred);
				errorMessageSubject.onNext(new ErrorMessageEffect(message));
			}

			removeSelectedIssue(identifier);
		}
	}

	public void collapseIssue(IssueIdentifier identifier) {
		removeSelectedIssue(identifier);
	}

	public void pageClicked(IssueIdentifier issueIdentifier, int spreadId, int page) {
		openIssue(issueIdentifier, spreadId, page);
	}

	public void previousBookmarkClicked() {
		navigateToBookmark(-1);
	}
	
	public void nextBookmarkClicked() {
		navigateToBookmark(1);
	}

	/**
	 * Reads the current filtered list once, moves the hovered bookmark by step and asks the view
	 * to scroll to it.
	 */
	private void navigateToBookmark(int step) {
		// Take the loaded items.
		Observable<List<OverviewItem>> filteredItemsObservable = filteredItemStream.take(1);
		filteredItemsObservable.to(AutoDispose.autoDisposable(this)).subscribe(items -> {
			List<Bookmark> bookmarks = issueDataManager.getBookmarks();
			int currentBookmarkIndex = bookmarks.indexOf(hoveredBookmarkSubject.getValue());
			// Don't go outside range of bookmarks
			int newBookmarkIndex = Math.min(currentBookmarkIndex + step, bookmarks.size() - 1);
			newBookmarkIndex = Math.max(0, newBookmarkIndex);
			Bookmark targetedBookmark = bookmarks.get(newBookmarkIndex);
			hoveredBookmarkSubject.onNext(targetedBookmark);

			// Scrolls to the first item whose bookmark equals the target; if no displayed item has
			// it, no scroll event is emitted.
			for (int i = 0; i < items.size(); ++i) {
				if (items.get(i).getBookmark().equals(targetedBookmark)) {
					goToBookmarkEventSubject.onNext(i);
					break;
				}
			}
		});
	}
	
	public void updateBookmarkHovered(Bookmark bookmark) {
		hoveredBookmarkSubject.onNext(bookmark);
	}

	/**
	 * Concatenates each issue's items in the list's order.
	 */
	private List<OverviewItem> generateDisplayItems(List<IssueData> issueData) {
		List<OverviewItem> displayedObjects = new ArrayList<>();
		for (IssueData data : issueData) {
			displayedObjects.addAll(data.getOverviewItems());
		}
		return displayedObjects;
	}

	/**
	 * Inserts start with only a first-page item and the third IssueData argument false, unlike
	 * fully loaded issues.
	 */
	private List<IssueData> createAttachmentData(List<InsertIssue> insertIssues) {
		return ArrayUtils.convert(insertIssues, insertIssue -> {
			List<OverviewItem> issueItems = new ArrayList<>();
			issueItems.add(ItemFactory.createFirstPage(insertIssue));
			return new IssueData(insertIssue.getIssueIdentifier(), issueItems, false);
		});
	}

	/**
	 * hasBefore holds when the hovered index is at least 1, and hasAfter when index + 1 is below
	 * the count. With three bookmarks and index 0, hasBefore is false and hasAfter true; an
	 * unknown hover (-1) gives false and true.
	 */
	private static BookmarkNavigatorState createNavigatorState(Bookmark hoveredBookmark, List<Bookmark> displayedBookmarks, List<OverviewItem> itemsToDisplay) {
		int bookmarkPosition = displayedBookmarks.indexOf(hoveredBookmark);
		int newPosition = bookmarkPosition - 1;
		boolean hasBefore = newPosition >= 0;
		newPosition = bookmarkPosition + 1;
		boolean hasAfter = newPosition < displayedBookmarks.size();
		return new BookmarkNavigatorState(hoveredBookmark.name, hasAfter, hasBefore);
	}

	/**
	 * isOpeningIssue blocks further clicks until the current open completes, fails or hides its
	 * progress bar.
	 */
	private void openIssue(IssueIdentifier issueIdentifier, int spreadId, int page) {
		if (isOpeningIssue) {
			return;
		}
		isOpeningIssue = true;
		issueDataManager.setLoadingIndicator(issueIdentifier, spreadId, true);

		// The issue already open in reading mode needs no download, so the page is opened at once.
		if (issueIdentifier.equals(selectedIssueIdentifier)) {
			openReplicaPageSubject.onNext(new OpenPageEffect(issueIdentifier, spreadId, page));
		} else {
			IssueDownloadService.forIssue(issueIdentifier)
					.with(new IssueDownloadService.DownloadCallback() {
						@Override
						public void onDownloadStarted() {
						}

						@Override
						public void onDownloadProgress(long bytesDownloaded, long totalBytes) {
						}

						@Override
						public void onDownloaded(IssueIdentifier[] downloadedIdentifiers) {
							// The issue is marked read before the open event is emitted.
							IssueInfoCache.getWriter(issueIdentifier).setRead(true).commit();
							ReplicaOverviewViewModel.this.openReplicaPageSubject.onNext(new OpenPageEffect(issueIdentifier, spreadId, page));
							isOpeningIssue = false;
						}

						@Override
						public void onFail(Throwable throwable) {
							String message = SyneniaReaderApplication.getContext().getString(R.string.snackbar_open_issue_failed);
							errorMessageSubject.onNext(new ErrorMessageEffect(message));

							isOpeningIssue = false;
						}

						@Override
						public void hideProgressBar() {
							// Clears the spread's loading indicator and allows another issue to be
							// opened.
							issueDataManager.setLoadingIndicator(issueIdentifier, spreadId, false);
							isOpeningIssue = false;
						}

						@Override
						public void onAccessDenied() {}
					})
					.fetch();
		}
	}

	/**
	 * Copying through a HashSet keeps identifiers unique; a new list is emitted even when the
	 * identifier was absent, which re-runs the filter.
	 */
	private void removeSelectedIssue(IssueIdentifier identifier) {
		HashSet<IssueIdentifier> expandedItems = new HashSet<>(selectedIssueSubject.getValue());
		expandedItems.remove(identifier);
		selectedIssueSubject.onNext(new ArrayList<>(expandedItems));
	}

	private void addSelectedIssue(IssueIdentifier identifier) {
		HashSet<IssueIdentifier> expandedItems = new HashSet<>(selectedIssueSubject.getValue());
		// Show the issue as expanded.
		expandedItems.add(identifier);
		selectedIssueSubject.onNext(new ArrayList<>(expandedItems));
	}

	/**
	 * A failed load leaves the list unchanged. On success the context issue gets full items and
	 * its inserts first-page items. The order becomes the context issue followed by its inserts.
	 */
	private void updateIssueContextData(DataResult<Issue> dataResult) {
		Issue issue = dataResult.data;
		if (issue != null) {
			List<OverviewItem> displayData = ItemFactory.createDisplayObjectsForIssue(issue, selectedIssueIdentifier,
					selectedSpreadPos, showTitle);
			List<IssueData> data = new ArrayList<>();
			data.add(new IssueData(issue.getIdentifier(), displayData, true));

			List<InsertIssue> insertIssues = issue.getInsertIssues();
			data.addAll(createAttachmentData(insertIssues));
			issueDataManager.updateIssueData(data);

			// Update order.
			List<IssueIdentifier> order = new ArrayList<>();
			order.add(issue.getIdentifier());
			order.addAll(ArrayUtils.convert(insertIssues, InsertIssue::getIssueIdentifier));
			issueDataManager.updateOrder(order);
		}
	}

	/**
	 * First-page items are always kept, with their expanded flag set from the expanded set. Spread
	 * items are kept only for expanded issues, and other item types are dropped. With A expanded
	 * and B not, the result is A's first page, A's spreads, then B's collapsed first page.
	 */
	private List<OverviewItem> createOverviewItems(List<IssueIdentifier> expandedIssue, List<OverviewItem> itemData) {
		ArrayList<OverviewItem> overviewObjects = new ArrayList<>();
		for (OverviewItem data : itemData) {
			if (data instanceof FirstPageItem) {
				FirstPageItem firstPageItem = (FirstPageItem) data;
				OverviewItem expandedItem = firstPageItem.setIsExpanded(expandedIssue.contains(
						firstPageItem.getIssueIdentifier()));
				overviewObjects.add(expandedItem);
			} else if (data instanceof SpreadItem && expandedIssue.contains(
					((SpreadItem) data).getIssueIdentifier())) {
				overviewObjects.add(data);
			}
		}
		return overviewObjects;
	}
}
