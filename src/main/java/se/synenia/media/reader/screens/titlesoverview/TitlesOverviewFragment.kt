/*
 * Shows the titles held in the view model's state as a grid, and turns taps into actions posted
 * back to that view model. onCreate must obtain the view model first, because onCreateView,
 * onStart and onViewCreated all use it. onCreateView creates the binding and adapter that render
 * and the error-view helpers then depend on. Each new state is mapped to TitleOverviewItem rows
 * plus an optional connection-error view. Side effects only ever open the title page activity.
 */
package se.synenia.media.reader.screens.titlesoverview

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.recyclerview.widget.GridLayoutManager
import autodispose2.autoDispose
import org.orbitmvi.orbit.viewmodel.observe
import se.synenia.media.reader.R
import se.synenia.media.reader.activity.StartPageActivity
import se.synenia.media.reader.databinding.FragmentTitlesOverviewBinding
import se.synenia.media.reader.event.net.NoInternetCause
import se.synenia.media.reader.mvi.MviFragment
import se.synenia.media.reader.reporting.Analytics
import se.synenia.media.reader.screens.ConnectionErrorViewUtil
import se.synenia.media.reader.screens.adapter.GridItemWithPadding
import se.synenia.media.reader.screens.adapter.PreviewItemAnimator
import se.synenia.media.reader.screens.adapter.PublicationPreviewAdapter
import se.synenia.media.reader.screens.adapter.PublicationPreviewAdapter.PublicationPreviewActions
import se.synenia.media.reader.screens.adapter.PublicationPreviewGridLayoutUtil
import se.synenia.media.reader.screens.adapter.items.IconData
import se.synenia.media.reader.screens.adapter.items.TitleOverviewItem
import se.synenia.media.reader.screens.mycontent.favorites.Favorite
import se.synenia.media.reader.screens.titlepage.TitlePageActivity
import se.synenia.media.reader.utils.Preferences

class TitlesOverviewFragment : MviFragment<TitleOverviewState, TitleOverviewSideEffect>() {
    lateinit var viewModel: TitlesOverviewViewModel
    lateinit var binding: FragmentTitlesOverviewBinding
    lateinit var publicationPreviewAdapter: PublicationPreviewAdapter
    /**
     * Tab bar tint of the host StartPageActivity, or 0 when the fragment is hosted by another
     * activity.
     */
    private var textColor = 0

    companion object {
        fun newInstance(): TitlesOverviewFragment {
            return TitlesOverviewFragment()
        }
    }

    /**
     * Reached only from handleSideEffect, so opening a title always passes through the view model
     * first.
     */
    private fun openTitlePage(titleId: Int) {
        val titlePageIntent = Intent(context, TitlePageActivity::class.java).apply {
            putExtra(TitlePageActivity.ARG_TITLE_PAGE, titleId)
        }
        startActivity(titlePageIntent)
    }

    /**
     * Does not start the activity itself; the request goes to the view model as an action.
     */
    fun launchOpenTitle(titleId: Int) {
        viewModel.postAction(TitlesOverviewViewAction.LaunchTitlePageRequest(titleId))
    }

    /**
     * The view model is built by an explicit factory that receives the application directly, so no
     * default creation extras are supplied.
     */
    override val defaultViewModelCreationExtras: CreationExtras
        get() = CreationExtras.Empty

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (activity != null) {
            // Scoped to the activity, so recreating this fragment gets back the same view model
            // instance and its state rather than a new one.
            requireActivity()
                .let { ViewModelProvider(it, TitlesOverviewViewModel.TitlesOverviewViewModelFactory(it.application)) }
                .let { viewModel = it.get(TitlesOverviewViewModel::class.java) }
            activity?.let { textColor = (it as? StartPageActivity)?.tabBarTintColor ?: 0 }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = FragmentTitlesOverviewBinding.inflate(inflater, container, false)
        .run {
            binding = this
            // Stable ids let RecyclerView match rows across whole-list replacements in render,
            // which PreviewItemAnimator relies on to animate changes.
            publicationPreviewAdapter = PublicationPreviewAdapter().also { it.setHasStableIds(true) }
            titlesList.apply {
                layoutManager = GridLayoutManager(activity, PublicationPreviewGridLayoutUtil.getSpanCount(activity))
                adapter = publicationPreviewAdapter
                addItemDecoration(GridItemWithPadding())
                itemAnimator = PreviewItemAnimator()
            }
            setupTopBar(binding)
            root
        }

    override fun onResume() {
        super.onResume()
        Analytics.INSTANCE.sendTitlesOverviewOpen()
    }

    override fun onStart() {
        super.onStart()
        // Posted on every start, not just the first, so the view model is told each time the
        // screen becomes visible again.
        viewModel.postAction(TitlesOverviewViewAction.ViewLoaded)
        // The subscription ends with scope; row taps map to TitleClickedLoaded and icon taps carry
        // the item id and favorite token, while any other action type is ignored.
        publicationPreviewAdapter.actionStream
            .autoDispose(scope)
            .subscribe {
                when (it) {
                    is PublicationPreviewActions.TitleOverviewClickedAction ->
                        viewModel.postAction(TitlesOverviewViewAction.TitleClickedLoaded(it.titleId))
                    is PublicationPreviewActions.IconClickedAction ->
                        viewModel.postAction(TitlesOverviewViewAction.IconClick(it.itemId, it.token))
                    else -> return@subscribe
                }
            }
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)
        // Registers render and handleSideEffect against this fragment's lifecycle, so state and
        // effects are delivered only while it is active.
        viewModel.observe(this, state = ::render, sideEffect = ::handleSideEffect)
    }

    override fun render(state: TitleOverviewState) {
        // A detached fragment has no context, so that state is skipped rather than rendered.
        val context = this.context ?: return
        // Drawables and labels are fetched once per render and shared by every row.
        val favoriteIcon = ContextCompat.getDrawable(context, R.drawable.ic_favorite_filled)
        val favoriteLabel = getString(se.synenia.media.reader.base.R.string.remove_favorite)
        val notFavoriteIcon = ContextCompat.getDrawable(context, R.drawable.ic_favorite_unfilled)
        val notFavoriteLabel = getString(se.synenia.media.reader.base.R.string.add_favorite)
        publicationPreviewAdapter.items =
            state.titles.map {
                TitleOverviewItem(
                    it.titleId,
                    it.displayName,
                    it.thumbnail,
                    when (val favorite = it.favorite) {
                        is Favorite.FavoriteData -> {
                            if (favorite.isFavorite) {
                                IconData(favoriteIcon, favorite.token, favoriteLabel)
                            } else {
                                IconData(notFavoriteIcon, favorite.token, notFavoriteLabel)
                            }
                        }
                        Favorite.NoFavorite -> null
                    }
                )
            }

        // showConnectionErrorView returns Unit, so the elvis branch runs only when error is null.
        state.error?.let {
            showConnectionErrorView(it)
        } ?: hideConnectionErrorView()
    }

    override fun handleSideEffect(sideEffect: TitleOverviewSideEffect) {
        when (sideEffect) {
            is TitleOverviewSideEffect.OpenTitlePageEffect -> openTitlePage(sideEffect.titleId)
        }
    }

    private fun setupTopBar(binding: FragmentTitlesOverviewBinding) {
        binding.topBar.setBackgroundColor(Preferences.getTopbarColor())
    }

    private fun showConnectionErrorView(cause: NoInternetCause) {
        // While the view is already visible it is not redrawn, so a change of cause is not shown
        // until the view has first been hidden.
        if (binding.noInternetHolder.root.visibility == View.VISIBLE) return

        val activity: StartPageActivity? = activity as? StartPageActivity
        val tint = activity?.tabBarTintColor ?: 0

        // The first callback opens the my-content tab and does nothing outside StartPageActivity;
        // the second asks the view model to retry.
        ConnectionErrorViewUtil.displayConnectionErrorView(
            cause,
            binding.noInternetHolder,
            { activity?.openMyContentTab() },
            { viewModel.postAction(TitlesOverviewViewAction.Retry) },
            tint
        )
    }

    private fun hideConnectionErrorView() {
        if (binding.noInternetHolder.root.visibility == View.GONE) return
        binding.noInternetHolder.root.visibility = View.GONE
    }
}
