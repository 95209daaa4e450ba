/*
 * Extension functions on the title page's Orbit syntax: the reduce actions rebuild or patch
 * TitlePageState, and the others only post a TitlePageSideEffect for the screen to act on.
 * pageLoadAction builds the whole item list from the title and the loaded archive data, and
 * carries over the description's collapse state and the top bar header flag from the previous
 * TitlePageData. The last two functions run on the view model itself and post a click action
 * again, so the download or open is retried through the normal action path.
 */
package se.synenia.media.reader.screens.titlepage

import org.orbitmvi.orbit.syntax.Syntax
import se.synenia.domain.model.Issue
import se.synenia.domain.model.IssueIdentifier
import se.synenia.domain.model.Media
import se.synenia.domain.model.Title
import se.synenia.media.reader.event.net.NoInternetCause
import se.synenia.media.reader.screens.adapter.items.ArchiveAdapterItem
import se.synenia.media.reader.screens.adapter.items.BigTitleItem
import se.synenia.media.reader.screens.adapter.items.CollapsibleTextItem
import se.synenia.media.reader.screens.adapter.items.IconData
import se.synenia.media.reader.screens.adapter.items.PublicationPreviewBrowsableItem
import se.synenia.media.reader.screens.archive.models.ArchiveItemData
import se.synenia.media.reader.screens.titlepage.TitlePageState.TitlePageData
import se.synenia.media.reader.titlemanager.TitleManager

// What the title page's view model does to its state and side effects.

private typealias TitlePageSyntax = Syntax<TitlePageState, TitlePageSideEffect>

/**
 * The title (with its favourite icon when favourites are on), its description, then the issues.
 * An expanded description stays expanded.
 */
suspend fun TitlePageSyntax.pageLoadAction(
    favorites: TitleManager.FavoriteTitles, title: Title, viewModel: TitlePageViewModel, isFavoritesSupported: Boolean,
    data: ArchiveItemData,
) = reduce {
    // This is null on the first load or after an error state; the collapse state then falls back
    // to the view model's default and the header flag to false.
    val page = state as? TitlePageData
    val icon = when {
        // With favourites off the title item gets no icon; otherwise the icon's token is the
        // Favorite value for what the title is now.
        !isFavoritesSupported -> null
        title.id in favorites.favoriteTitleIds ->
            IconData(viewModel.favoriteDrawable, Favorite.FAVORITE, viewModel.removeFavoritesContentDescription)
        else -> IconData(viewModel.notFavoriteDrawable, Favorite.NOT_FAVORITE, viewModel.addFavoritesContentDescription)
    }
    val items = ArrayList<ArchiveAdapterItem<*>>()
    items.add(BigTitleItem(title.name, TitlePageViewModel.BIG_TITLE_ID, icon))
    title.description?.let { description ->
        val collapsed = page?.items?.filterIsInstance<CollapsibleTextItem>()?.firstOrNull()?.isCollapsed
        items.add(CollapsibleTextItem(description, TitlePageViewModel.MAX_ROWS, collapsed ?: viewModel.isDescriptionCollapsed,
            TitlePageViewModel.COLLAPSIBLE_TEXT_ID))
    }
    // The issue items follow the title and description; the whole list is rebuilt on each load.
    items.addAll(data.items)
    // isOccupied is true while loading or on error, so isLoading false with isError true still
    // gives true.
    TitlePageData(items, data.isFinished, data.isLoading || data.isError, title.name, page?.showTopBarHeader ?: false)
}

/**
 * When the state is not a TitlePageData, such as the error page, this patch and setCollapsedAction
 * leave the state unchanged.
 */
suspend fun TitlePageSyntax.showTopHeaderAction(show: Boolean) = reduce {
    (state as? TitlePageData)?.copy(showTopBarHeader = show) ?: state
}

/**
 * Only the collapsible item whose itemId matches changes; all other items are kept as they are.
 */
suspend fun TitlePageSyntax.setCollapsedAction(id: Long, isCollapsed: Boolean) = reduce {
    (state as? TitlePageData)?.let { page ->
        page.copy(items = page.items.map { if (it is CollapsibleTextItem && it.itemId == id) it.copy(isCollapsed = isCollapsed) else it })
    } ?: state
}

/**
 * Replaces the whole state and drops the items, so the next pageLoadAction starts from its
 * defaults.
 */
suspend fun TitlePageSyntax.updateErrorAction(cause: NoInternetCause, textColor: Int) = reduce {
    TitlePageState.TitlePageError(cause, textColor)
}

/**
 * Both logged-in denial cases end in the same subscription dialog.
 */
suspend fun TitlePageSyntax.loggedInAccessDeniedAction() = postSideEffect(TitlePageSideEffect.DisplaySubscriptionDialog)

suspend fun TitlePageSyntax.noProductsLoggedInAction() = postSideEffect(TitlePageSideEffect.DisplaySubscriptionDialog)

/**
 * The retry lambda is wrapped as a Runnable to fit Login's retryCallback.
 */
suspend fun TitlePageSyntax.externalLoginAccessDeniedAction(retry: () -> Unit) = postSideEffect(TitlePageSideEffect.Login(Runnable(retry)))

suspend fun TitlePageSyntax.loginAccessDeniedAction(retry: () -> Unit) = postSideEffect(TitlePageSideEffect.Login(Runnable(retry)))

suspend fun TitlePageSyntax.showPurchasesSnackBarAction() = postSideEffect(TitlePageSideEffect.DisplayPurchaseSnackBar)

suspend fun TitlePageSyntax.purchaseFlowAction(issueIdentifier: IssueIdentifier, thumbnail: Media?, name: String, retry: () -> Unit) =
    postSideEffect(TitlePageSideEffect.DisplayPurchaseDialog(issueIdentifier, thumbnail, name, retry))

/**
 * Opens the issue in its reader from the start (-1: no part, article or page): the title page asks
 * for none, so the volume position, progress and page position of the download don't apply.
 */
@Suppress("UNUSED_PARAMETER")
suspend fun TitlePageSyntax.issueReadyAction(
    contextIssueIdentifier: IssueIdentifier, issue: Issue, volumePosition: Int, downloadedTotal: Int, position: Int,
) = postSideEffect(TitlePageSideEffect.OpenIssueEffect(contextIssueIdentifier, issue, -1, -1, -1))

suspend fun TitlePageSyntax.openMyContentAction() = postSideEffect(TitlePageSideEffect.OpenMyContentPageEffect)

suspend fun TitlePageSyntax.closePageAction() = postSideEffect(TitlePageSideEffect.ClosePageEffect)

/** Tries the download again, after a login or purchase. */
fun TitlePageViewModel.purchaseAfterAccessDeniedAction(item: PublicationPreviewBrowsableItem) =
    postAction(TitlePageViewAction.DownloadClickAction(item))

/** Tries to open the issue again, after a login or purchase. */
fun TitlePageViewModel.openIssueAfterAccessDeniedAction(item: PublicationPreviewBrowsableItem) =
    postAction(TitlePageViewAction.ItemClickAction(item))
