/*
 * Shows one title's issues in a paging grid, turns user actions into TitlePageViewAction messages
 * for TitlePageViewModel, and draws each state it publishes. onCreate reads the title id and
 * builds the view model with a billing delegate that calls through to the host activity.
 * onViewCreated sets up the grid and starts observing state and side effects, and onStart wires
 * scroll and adapter click streams to the view model. render copies the isOccupied and isFinished
 * flags that the paging scroll listener reads to decide when to ask for the next page. Side
 * effects open other screens, dialogs, the login flow or a snackbar.
 */
package se.synenia.media.reader.screens.titlepage

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.orbitmvi.orbit.viewmodel.observe
import se.synenia.domain.model.IssueIdentifier
import se.synenia.domain.model.Media
import se.synenia.media.reader.activity.StartPageActivity
import se.synenia.media.reader.base.R
import se.synenia.media.reader.databinding.FragmentTitlePageBinding
import se.synenia.media.reader.dialog.PurchaseModalDialog
import se.synenia.media.reader.dialog.SubscriptionModalDialog
import se.synenia.media.reader.event.net.NoInternetCause
import se.synenia.media.reader.mvi.MviFragment
import se.synenia.media.reader.net.authorization.AuthorityFactory
import se.synenia.media.reader.replica.ReplicaNavigationHelper
import se.synenia.media.reader.reporting.Analytics
import se.synenia.media.reader.screens.ConnectionErrorViewUtil
import se.synenia.media.reader.screens.adapter.GridItemWithPadding
import se.synenia.media.reader.screens.adapter.PreviewItemAnimator
import se.synenia.media.reader.screens.adapter.PublicationPreviewAdapter
import se.synenia.media.reader.screens.adapter.PublicationPreviewGridLayoutUtil
import se.synenia.media.reader.utils.Preferences
import se.synenia.media.reader.utils.SnackBarHelper
import se.synenia.media.reader.utils.billing.BillingManager
import se.synenia.media.reader.utils.billing.PurchaseQueryListener
import autodispose2.AutoDispose

class TitlePageFragment :  MviFragment<TitlePageState, TitlePageSideEffect>() {
    /**
     * Assigned in onCreateView, so any use before the view exists throws
     * UninitializedPropertyAccessException.
     */
    lateinit var binding: FragmentTitlePageBinding

    /**
     * Zero until onCreate copies it from the arguments.
     */
    var titleId = 0

    /**
     * Resolved lazily on first use and then cached; a host that does not implement the interface
     * turns the cast failure into an IllegalStateException with a clear message.
     */
    val host: TitlePageFragmentHostActivity by lazy {
        try {
            activity as TitlePageFragmentHostActivity
        } catch (e: ClassCastException) {
            throw IllegalStateException("TitlePageFragment must be used inside activity implementing TitlePageFragmentHostActivity")
        }
    }
    lateinit var viewModel: TitlePageViewModel
    /**
     * Held by the fragment rather than the view, so the same adapter and its items are reused when
     * the view is recreated; onDestroyView detaches it for that reason.
     */
    private val adapter: PublicationPreviewAdapter by lazy {  PublicationPreviewAdapter() }

    /**
     * Assigned in setupAdapter; getLastVisibleItemPosition and isTitleHeaderHiddenInList must not
     * run before then.
     */
    private lateinit var layoutManager: GridLayoutManager
    /**
     * True while a page load is under way. The paging listener also sets it right after asking,
     * and render overwrites it with the view model's value.
     */
    private var isOccupied: Boolean = false
    private var isFinished: Boolean = false
    /**
     * Kept so the next onStart can remove this listener before adding a fresh one.
     */
    private var headerScrollListener: RecyclerView.OnScrollListener? = null

    companion object {
        const val ARG_TITLE_ID = "ARG_TITLE_ID"
        /**
         * With 40 items and the last visible position at 30, 40 <= 30 + 10, so the next page is
         * requested.
         */
        private const val VISIBLE_THRESHOLD = 10

        /**
         * onCreate throws if ARG_TITLE_ID is missing, so this factory is the way to build the
         * fragment.
         */
        fun newInstance(titleId: Int): TitlePageFragment {
            val fragment = TitlePageFragment()
            val bundle = Bundle()
            bundle.putInt(ARG_TITLE_ID, titleId)
            fragment.arguments = bundle

            return fragment
        }
    }

    /**
     * Empty because the factory below receives everything it needs through its constructor.
     */
    override val defaultViewModelCreationExtras: CreationExtras
        get() = CreationExtras.Empty
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing bundle is treated as empty, so it reaches the same exception as a missing key.
        val arguments = this.arguments ?: Bundle()
        if (arguments.containsKey(ARG_TITLE_ID)) {
            titleId = arguments.getInt(ARG_TITLE_ID)
        } else {
            throw Exception("ARG_TITLE_ID must be provided as argument to TitlePage")
        }

        // The delegate reads host on each call, so the host activity is only looked up when
        // billing is first used.
        val viewModelFactory = TitlePageViewModelFactory(requireActivity().application, titleId, object : TitlePageViewModel.BillingManagerDelegate {
            override fun isPurchaseInProgress(): Boolean {
                return host.billingManager.isPurchaseInProgress
            }
            override fun queryPurchases(purchaseQueryListener: PurchaseQueryListener) {
                host.billingManager.queryPurchases(purchaseQueryListener)
            }
        })

        // ViewModelProvider hands back the existing instance for this fragment if there is one, so
        // the factory and its titleId only matter on first creation.
        viewModel = ViewModelProvider(this, viewModelFactory)[TitlePageViewModel::class.java]
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflated without attaching to the container, since the fragment manager adds the
        // returned root itself.
        return FragmentTitlePageBinding.inflate(inflater, container, false).let {
            binding = it
            binding.root
        }
    }


    override fun onStart() {
        super.onStart()
        // Posted on every start, including a return from another screen.
        viewModel.postAction(TitlePageViewAction.ViewLoaded)

        Analytics.INSTANCE.sendTitleOpen(context, titleId)

        // The listener of an earlier start is taken off first, so each start leaves one.
        headerScrollListener?.let { binding.titleList.removeOnScrollListener(it) }
        // Reports the header state both when scrolling starts or stops and on every scroll offset
        // change.
        binding.titleList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                viewModel.postAction(TitlePageViewAction.IsListHeaderHidden(isTitleHeaderHiddenInList()))
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                viewModel.postAction(TitlePageViewAction.IsListHeaderHidden(isTitleHeaderHiddenInList()))
            }
        }.also { headerScrollListener = it })
        // Adapter actions are mapped to Optional because the Rx map step may not emit null;
        // actions with no page counterpart become empty and are dropped below.
        adapter.actionStream.map<Optional<TitlePageViewAction>> { action ->
            when (action) {
                is PublicationPreviewAdapter.PublicationPreviewActions.DownloadClickAction -> Optional.ofValue(TitlePageViewAction.DownloadClickAction(action.item))
                is PublicationPreviewAdapter.PublicationPreviewActions.DeleteClickAction -> Optional.ofValue(TitlePageViewAction.DeleteClickAction(action.item))
                is PublicationPreviewAdapter.PublicationPreviewActions.CollapseTextClickAction -> Optional.ofValue(TitlePageViewAction.CollapseTextAction(action.item.itemId, action.collapse))
                is PublicationPreviewAdapter.PublicationPreviewActions.IconClickedAction -> Optional.ofValue(TitlePageViewAction.IconClickAction(action.itemId, action.token))
                is PublicationPreviewAdapter.PublicationPreviewActions.OpenIssue -> {
                    // The host is told which issue is being opened before the click reaches the
                    // view model.
                    host.issueIdentifierToOpen = action.item.issueIdentifier
                    Optional.ofValue(TitlePageViewAction.ItemClickAction(action.item))
                }
                is PublicationPreviewAdapter.PublicationPreviewActions.RetryClickAction -> Optional.ofValue(TitlePageViewAction.RetryClickAction)
                is PublicationPreviewAdapter.PublicationPreviewActions.OpenMyContentClickAction -> Optional.ofValue(TitlePageViewAction.OpenMyContentClickAction)
                else -> {
                    Optional.empty()
                }
            }
        }.to(AutoDispose.autoDisposable(scope)).subscribe {
            // Only wrapped actions reach the view model; empty ones are ignored.
            if (it.value != null) {
                viewModel.postAction(it.value)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Reapplied on each new view, since the colour comes from Preferences.
        binding.topBar.setBackgroundColor(Preferences.getTopbarColor())
        binding.backButton.setOnClickListener { onBackClick() }
        setupAdapter()

        // render receives each state and handleSideEffect each one-off effect, tied to this
        // fragment's lifecycle.
        viewModel.observe(this, state = ::render, sideEffect = ::handleSideEffect)
    }

    override fun onDestroyView() {
        // The adapter outlives the view: the old list lets go of it, so the next view can set it up.
        binding.titleList.adapter = null
        super.onDestroyView()
    }

    /**
     * A data state hides the error view, replaces the adapter's items and overwrites both paging
     * flags. An error state shows the error view instead and leaves the list as it was.
     */
    override fun render(state: TitlePageState) {
        if (state is TitlePageState.TitlePageData) {
            hideConnectionErrorView()
            adapter.setItems(state.items)
            isFinished = state.isFinished
            isOccupied = state.isOccupied
            // The label's text and visibility are only written when they differ, so repeated
            // states do not reassign them.
            if (binding.titleLabel.text.toString() != state.topHeader) {
                binding.titleLabel.text = state.topHeader
            }
            state.showTopBarHeader.let {
                val targetVisibility = if (it) View.VISIBLE else View.GONE
                if (binding.titleLabel.visibility != targetVisibility) {
                    binding.titleLabel.visibility = targetVisibility
                }
            }

        } else if (state is TitlePageState.TitlePageError) {
            showConnectionErrorView(state.cause, state.textColor)
        }
    }

    override fun handleSideEffect(sideEffect: TitlePageSideEffect) {
        when (sideEffect) {
            is TitlePageSideEffect.OpenMyContentPageEffect -> {
                openMyContent()
            }
            is TitlePageSideEffect.ClosePageEffect -> {
                // Closing goes through the activity's back handling instead of removing the
                // fragment directly.
                activity?.onBackPressed()
            }
            is TitlePageSideEffect.OpenIssueEffect -> {
                activity?.run {
                    // The activity serves as the context for opening the issue reader.
                    ReplicaNavigationHelper.INSTANCE.openIssue(sideEffect.contextIssueIdentifier, sideEffect.issue, sideEffect.partId, sideEffect.articleId, sideEffect.pageNr, this)
                }
            }
            is TitlePageSideEffect.Login -> {
                runLoginFlow(sideEffect.retryCallback)
            }
            is TitlePageSideEffect.DisplaySubscriptionDialog -> {
                displaySubscriptionDialog()
            }
            is TitlePageSideEffect.DisplayPurchaseDialog -> {
                displayPurchaseDialog(sideEffect.issueIdentifier, sideEffect.thumbnail, sideEffect.name, sideEffect.retryCallback)
            }
            is TitlePageSideEffect.DisplayPurchaseSnackBar -> {
                displayPurchaseSnackBar()
            }
        }
    }
    /**
     * Requires setupAdapter to have assigned layoutManager.
     */
    fun getLastVisibleItemPosition(): Int {
            return layoutManager.findLastVisibleItemPosition()
    }

    private fun onBackClick() {
        viewModel.postAction(TitlePageViewAction.BackPressed)
    }
    private fun openMyContent() {
        val intent = Intent(context, StartPageActivity::class.java)
        // Tells StartPageActivity which tab to open.
        intent.putExtra("arg_open_tab", "MY_CONTENT")
        startActivity(intent)
    }

    private fun displaySubscriptionDialog() {
        activity?.let {
            SubscriptionModalDialog.newInstance().show(it)
        }
    }

    private fun displayPurchaseDialog(issueIdentifier: IssueIdentifier, thumbnail: Media?, name: String, retryCallback: () -> Unit) {
        activity?.let {
            // When the dialog's callback fires, it runs the view model's retry callback.
            PurchaseModalDialog.newInstance(issueIdentifier, thumbnail, name) {
                retryCallback.invoke()
            }.show(it)
        }
    }

    private fun displayPurchaseSnackBar() {
        context?.let { context ->
            SnackBarHelper.showSnackBarWithAction(context.getString(R.string.snackbar_active_subscription),
                    context.getString(R.string.snackbar_restore_subscription)) {
                // Re-queries purchases with no listener, so any result is handled only by the
                // billing manager.
                host.billingManager.queryPurchases(null)
            }
        }
    }

    private fun runLoginFlow(onDoneRunnable: Runnable) {
        // When no authority is available, login is skipped and onDoneRunnable never runs.
        AuthorityFactory.getAuthority()?.run {
            login(onDoneRunnable)
        }
    }

    private fun showConnectionErrorView(noInternetCause: NoInternetCause, textColor: Int) {
        // An error view that is already visible is left alone, so repeated error states do not set
        // it up again.
        if (binding.noInternetHolder.root.visibility == View.VISIBLE) return

        ConnectionErrorViewUtil.displayConnectionErrorView(noInternetCause, binding.noInternetHolder, {
            // The click is ignored once the fragment is detached from its activity.
            if (activity != null) {
                viewModel.postAction(TitlePageViewAction.OpenMyContentClickAction)
            }
        }, { onRetryClick() }, textColor)
    }

    private fun hideConnectionErrorView() {
        binding.noInternetHolder.root.visibility = View.GONE
    }

    private fun onRetryClick() {
        viewModel.postAction(TitlePageViewAction.RetryClickAction)
    }

    private fun setupAdapter() {
        // Stable ids must be set before the adapter is attached to the list; on a recreated view
        // the adapter was detached in onDestroyView.
        adapter.setHasStableIds(true)
        // Added once per view, since each new view brings a new RecyclerView.
        binding.titleList.addItemDecoration(GridItemWithPadding())

        // Inside the lambda, layoutManager is the new manager passed as the parameter, not the
        // property, which is still unassigned while the lookup is being built.
        @Suppress("NestedLambdaShadowedName")
        layoutManager = GridLayoutManager(context, PublicationPreviewGridLayoutUtil.getSpanCount(context)).let { layoutManager ->
            layoutManager.setSpanSizeLookup( object : GridLayoutManager.SpanSizeLookup() {
                // These item view types span the full width of the grid
                override fun getSpanSize(position: Int): Int {
                    // View types 4, 5, 6, 8 and 9 fill a whole row and every other type takes one
                    // cell: with a span count of 3, a type 8 item at position 0 takes all 3 cells.
                    return when (adapter.getItemViewType(position)) {
                        4 -> {
                            layoutManager.spanCount
                        }
                        5 -> {
                            layoutManager.spanCount
                        }
                        6 -> {
                            layoutManager.spanCount
                        }
                        9 -> {
                            layoutManager.spanCount
                        }
                        8 -> {
                            layoutManager.spanCount
                        }
                        else -> {
                            1
                        }
                    }
                }
            })
            layoutManager
        }
        binding.titleList.setLayoutManager(layoutManager)
        binding.titleList.setItemAnimator(PreviewItemAnimator())
        adapter.setHasStableIds(true)
        binding.titleList.setAdapter(adapter)
        // The paging listener is added once per view, unlike the header listener, which onStart
        // replaces.
        binding.titleList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val itemCount = layoutManager.itemCount
                val lastVisibleItemPosition = getLastVisibleItemPosition()
                // Request the next page when close to the end of the list
                if (!isOccupied && !isFinished && itemCount <= lastVisibleItemPosition + VISIBLE_THRESHOLD) {
                    viewModel.postAction(TitlePageViewAction.ReachedBottomOfPage)
                    // Set right away so further scroll events before the next state do not request
                    // the same page again.
                    isOccupied = true
                }
            }
        })
    }

    private fun isTitleHeaderHiddenInList(): Boolean {
        // Returns -1 when nothing is laid out; the adapter count check keeps an empty list from
        // counting as a hidden header.
        val firstVisiblePosition = layoutManager.findFirstVisibleItemPosition()
        // Only a view type 8 item at position 0 counts as the list header, and it is hidden
        // whenever position 0 is not the first visible item.
        return firstVisiblePosition != 0 && adapter.itemCount > 0 && adapter.getItemViewType(0) == 8
    }

    /**
     * Contract the host activity must fulfil: it supplies billing and takes the issue the user is
     * about to open.
     */
    interface TitlePageFragmentHostActivity {
        val billingManager: BillingManager
        var issueIdentifierToOpen: IssueIdentifier?
    }

    /**
     * Lets an Rx stream carry an absent value: empty holds null, and ofValue wraps a value.
     */
    class Optional<T> private constructor(val value: T?) {
        companion object {
            fun <T> empty(): Optional<T> {
                @Suppress("UNCHECKED_CAST")
                return Optional(null) as Optional<T>
            }

            fun <T> ofValue(o: T): Optional<T> {
                return Optional(o)
            }
        }
    }
}
