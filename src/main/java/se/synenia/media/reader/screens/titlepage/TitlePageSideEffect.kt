package se.synenia.media.reader.screens.titlepage

import se.synenia.domain.model.Issue
import se.synenia.domain.model.IssueIdentifier
import se.synenia.domain.model.Media

sealed class TitlePageSideEffect {
    object OpenMyContentPageEffect : TitlePageSideEffect()
    object ClosePageEffect : TitlePageSideEffect()
    data class OpenIssueEffect(
        val contextIssueIdentifier: IssueIdentifier,
        val issue: Issue,
        val partId: Int,
        val articleId: Int,
        val pageNr: Int,
    ) : TitlePageSideEffect()

    /** Ask the user to log in; retryCallback runs after a login. */
    data class Login(val retryCallback: Runnable) : TitlePageSideEffect()
    object DisplaySubscriptionDialog : TitlePageSideEffect()

    /** Offer to buy the issue; retryCallback runs after a login from the dialog. */
    data class DisplayPurchaseDialog(
        val issueIdentifier: IssueIdentifier,
        val thumbnail: Media?,
        val name: String,
        val retryCallback: () -> Unit,
    ) : TitlePageSideEffect()

    /** The user already bought access to the title: offer to restore the purchase. */
    object DisplayPurchaseSnackBar : TitlePageSideEffect()
}
