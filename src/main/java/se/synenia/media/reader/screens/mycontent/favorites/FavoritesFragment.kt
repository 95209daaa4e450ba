/*
 * Shows titles in a grid with favorite icons and sends user input to FavoritesViewModel in the
 * orbit MVI style. onCreate obtains the view model, onCreateView builds the grid and adapter,
 * onStart posts ViewLoaded and forwards adapter clicks as view actions, and onViewCreated connects
 * render and handleSideEffect to the view model. render turns each state into grid items and
 * switches between the list and the empty view. The view model must exist before onStart and
 * onViewCreated, and it is only assigned in onCreate when an activity is attached.
 */
package se.synenia.media.reader.screens.mycontent.favorites

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.recyclerview.widget.GridLayoutManager
import autodispose2.AutoDispose
import org.orbitmvi.orbit.viewmodel.observe
import se.synenia.media.reader.R
import se.synenia.media.reader.activity.StartPageActivity
import se.synenia.media.reader.databinding.FragmentFavoritesBinding
import se.synenia.media.reader.mvi.MviFragment
import se.synenia.media.reader.reporting.Analytics
import se.synenia.media.reader.screens.adapter.GridItemWithPadding
import se.synenia.media.reader.screens.adapter.PreviewItemAnimator
import se.synenia.media.reader.screens.adapter.PublicationPreviewAdapter
import se.synenia.media.reader.screens.adapter.PublicationPreviewGridLayoutUtil
import se.synenia.media.reader.screens.adapter.items.IconData
import se.synenia.media.reader.screens.adapter.items.TitleOverviewItem
import se.synenia.media.reader.screens.titlepage.TitlePageActivity

class FavoritesFragment : MviFragment<FavoritesState, FavoritesSideEffect>() {
    /**
     * Assigned in onCreateView; render and the click wiring depend on it.
     */
    lateinit var binding: FragmentFavoritesBinding

    lateinit var publicationPreviewAdapter: PublicationPreviewAdapter

    /**
     * Tab bar tint of a StartPageActivity host, or 0 for any other host.
     */
    private var textColor: Int = 0
    lateinit var viewModel: FavoritesViewModel

    private fun openTitlePage(titleId: Int) {
        val titlePageIntent = Intent(context, TitlePageActivity::class.java)
        titlePageIntent.putExtra(TitlePageActivity.ARG_TITLE_PAGE, titleId)
        startActivity(titlePageIntent)
    }

    /**
     * Returns Empty, so the provider passes no default extras; the factory gets the application
     * through its constructor instead.
     */
    override val defaultViewModelCreationExtras: CreationExtras
        get() = CreationExtras.Empty

    override fun handleSideEffect(sideEffect: FavoritesSideEffect) {
        when (sideEffect) {
            is FavoritesSideEffect.OpenTitlePageEffect -> openTitlePage(titleId = sideEffect.titleId)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoping to the activity as ViewModelStoreOwner keeps one FavoritesViewModel per
        // activity, so it outlives this fragment's recreation.
        activity?.let {
            val viewModelFactory = FavoritesViewModel.FavoritesViewModelFactory(
                requireActivity().application
            )
            viewModel = ViewModelProvider(
                it,
                viewModelFactory
            )[FavoritesViewModel::class.java]

            activity?.let {
                // The safe cast yields null for other activity types, so the elvis falls back to
                // 0.
                textColor = (it as? StartPageActivity)?.tabBarTintColor ?: 0
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentFavoritesBinding.inflate(inflater, container, false)

        publicationPreviewAdapter = PublicationPreviewAdapter()
        // With stable ids, RecyclerView matches views to items by id across setItems calls, which
        // the item animator relies on.
        publicationPreviewAdapter.setHasStableIds(true)

        val recyclerView = binding.titlesList
        recyclerView.layoutManager =
            GridLayoutManager(activity, PublicationPreviewGridLayoutUtil.getSpanCount(activity))
        recyclerView.adapter = publicationPreviewAdapter
        recyclerView.addItemDecoration(GridItemWithPadding())

        recyclerView.itemAnimator = PreviewItemAnimator()

        return binding.root
    }

    override fun onResume() {
        super.onResume()
        Analytics.INSTANCE.sendTitlesOverviewOpen()
    }

    override fun onStart() {
        super.onStart()
        // Posted on every start, not only the first, so the view model is told each time the
        // screen becomes visible again.
        viewModel.postAction(FavoritesViewAction.ViewLoaded)

        // AutoDispose ties this subscription to scope, so it ends when that scope does instead of
        // living as long as the adapter.
        publicationPreviewAdapter.actionStream
            .to(AutoDispose.autoDisposable(scope))
            .subscribe { uiAction ->
                val viewAction = when (uiAction) {
                    is PublicationPreviewAdapter.PublicationPreviewActions.TitleOverviewClickedAction -> {
                        FavoritesViewAction.TitleClickedLoaded(titleId = uiAction.titleId)
                    }

                    is PublicationPreviewAdapter.PublicationPreviewActions.IconClickedAction ->
                        FavoritesViewAction.IconClick(
                            uiAction.itemId,
                            uiAction.token
                        )

                    else -> return@subscribe
                }
                // Reached only for the two mapped click types; any other adapter action has
                // already returned from the lambda and posts nothing.
                viewModel.postAction(viewAction)
            }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // render receives each emitted FavoritesState and handleSideEffect each side effect,
        // collected with this fragment as lifecycle owner.
        viewModel.observe(this, state = this::render, sideEffect = this::handleSideEffect)
    }

    override fun render(state: FavoritesState) {
        // A state can arrive while the fragment is detached; returning early avoids resolving
        // resources without a context.
        val context = context ?: return
        // Icons and descriptions are resolved once per render and shared by every item.
        val filledFavoritesIcon =
            ContextCompat.getDrawable(context, R.drawable.ic_favorite_filled)
        val filledFavoritesDescription = getString(se.synenia.media.reader.base.R.string.remove_favorite)
        val unfilledFavoritesIcon =
            ContextCompat.getDrawable(context, R.drawable.ic_favorite_unfilled)
        val unfilledFavoritesDescription = getString(se.synenia.media.reader.base.R.string.add_favorite)
        val items = state.titles.map {
            // NoFavorite gives no icon. For FavoriteData with isFavorite true, the item gets the
            // filled icon and the remove description. Otherwise it gets the unfilled icon and the
            // add description. The token is passed through unchanged, so a tap returns it in
            // IconClick.
            val iconData = when (val favorite = it.favorite) {
                Favorite.NoFavorite -> null
                is Favorite.FavoriteData -> {
                    if (favorite.isFavorite) IconData(
                        filledFavoritesIcon,
                        favorite.token,
                        filledFavoritesDescription
                    ) else IconData(
                        unfilledFavoritesIcon,
                        favorite.token,
                        unfilledFavoritesDescription
                    )
                }
            }
            TitleOverviewItem(
                titleId = it.titleId,
                title = it.displayName,
                thumbnail = it.thumbnail,
                icon = iconData
            )
        }
        publicationPreviewAdapter.setItems(items)
        // Show "No favorites" when there are zero favorites
        if (state.titles.isEmpty()) {
            binding.noFavoritesView.visibility = View.VISIBLE
            // INVISIBLE keeps the list's layout space, while GONE on the empty view removes it
            // entirely.
            binding.titlesList.visibility = View.INVISIBLE
        } else {
            binding.noFavoritesView.visibility = View.GONE
            binding.titlesList.visibility = View.VISIBLE
        }
    }

    companion object {
        /**
         * Creates the fragment without arguments; the view model supplies all data.
         */
        fun newInstance(): FavoritesFragment {
            return FavoritesFragment()
        }
    }
}
