/*
 * Shows the user's cards in a two-column grid with tap, long-press, drag-to-reorder and
 * pull-to-refresh, and passes each gesture to CardsViewModel. onViewCreated builds the grid and
 * toolbar, then starts the view model. observeViewModel pushes card lists, loading visibility,
 * refresh state and errors back into the views. subscribeEvents reacts to removal, selection and
 * filter events from the host activity's MainViewModel. onDestroyView clears the refresh, click,
 * long-click and move listeners and drops the adapter.
 */
package play.me.hihello.app.presentation.ui.cards.index

import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.koin.androidx.viewmodel.ext.android.viewModel
import play.me.hihello.app.R
import play.me.hihello.app.presentation.ui.custom.BaseFragment
import play.me.hihello.app.presentation.ui.custom.HelloAppBarLayout
import play.me.hihello.app.presentation.ui.main.MainActivity
import play.me.hihello.app.presentation.ui.main.MainViewModel
import play.me.hihello.app.presentation.ui.models.v2.CardModel
import play.me.hihello.app.presentation.ui.share.app.ShareIntentFactory
import play.me.hihello.app.helpers.cards.CardsAdapter
import play.me.hihello.app.helpers.ui.ContactGroupsItemBinder
import play.me.hihello.app.helpers.cards.CardActionsDialog
import play.me.hihello.app.helpers.cards.CardActionsDialogFragment
import play.me.hihello.app.helpers.activity.ErrorDialogs
import play.me.hihello.app.helpers.livedata.LiveDataObserver

class CardsFragment : BaseFragment(R.layout.cards_fragment_layout) {

    private val viewModel: CardsViewModel by viewModel()

    /**
     * Lazy, so it is resolved once on first access and then cached; if the fragment has no
     * activity at that moment, it stays null and every mainViewModel call below is skipped.
     */
    private val mainViewModel: MainViewModel? by lazy {
        (activity as MainActivity?)?.viewModel
    }

    /**
     * Created in setupRecyclerView and released in onDestroyView; callers use safe calls, so card
     * updates that arrive while there is no view are ignored.
     */
    private var cardsAdapter: CardsAdapter? = null

    override fun onDestroyView() {
        super.onDestroyView()
        // Detaching the refresh listener keeps the old layout from calling into the view model
        // after the view is torn down.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshCards)
            .setOnRefreshListener(null)
        cardsAdapter?.setOnCardClickListener(null)
        cardsAdapter?.setOnCardLongClickListener(null)
        cardsAdapter?.setOnCardMoveListener(null)
        cardsAdapter = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The grid and its adapter are built before the view model is started, so cards it emits
        // have an adapter to go into.
        setupRecyclerView()
        setupToolbar()
        activity?.let {
            // start needs the activity, so it does not run if the fragment is already detached
            // here.
            viewModel.start(it)
        }
    }

    private fun setupToolbar() {
        (activity?.findViewById<HelloAppBarLayout>(R.id.mainAppBarContainer))?.let {
            it.findViewById<Toolbar>(R.id.toolbar).title =
                activity?.getString(R.string.cards_toolbar_title)
            it.findViewById<Toolbar>(R.id.toolbar)
                .setNavigationIcon(R.drawable.ic_hihello_corner_logo)
            // Tapping the corner-logo navigation icon launches the intent built by
            // ShareIntentFactory for the host activity.
            it.findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
                startActivity(activity?.let { activity ->
                    ShareIntentFactory.create(activity)
                })
            }
        }
    }


    private fun setupRecyclerView() {
        cardsAdapter = CardsAdapter(ArrayList()).also {
            requireView().findViewById<RecyclerView>(R.id.cardsRecyclerView).layoutManager = GridLayoutManager(activity,2)
            requireView().findViewById<RecyclerView>(R.id.cardsRecyclerView).adapter = it
            // The touch helper gets the adapter so drag gestures on the grid reach it; the move
            // listener below hands the moved card and its new position to the view model.
            ItemTouchHelper(ContactGroupsItemBinder(it))
                .attachToRecyclerView(requireView().findViewById<RecyclerView>(R.id.cardsRecyclerView))
            it.setOnCardClickListener {
                viewModel.openCard(activity, it)
            }
            it.setOnCardLongClickListener {
                showCardDialog(it)
            }
            it.setOnCardMoveListener { card, position ->
                viewModel.moveCard(card, position)
            }
            // The card's menu button opens the editor, the same action as Edit in the long-press
            // dialog.
            it.setOnCardMenuListener {
                viewModel.editCard(activity, it)
            }
        }

        // The refresh spinner is tinted with colorPrimary, resolved through the layout's own
        // context.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshCards)
            .setColorSchemeColors(ContextCompat.getColor(requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshCards).context,R.color.colorPrimary))
        // A pull only asks for new cards; the spinner is turned off by the isRefreshing observer,
        // not here.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshCards).setOnRefreshListener {
            viewModel.refreshCards()
        }
    }


    override fun observeViewModel() {
        LiveDataObserver.observe(viewModel.cards, this) { cards ->
            cardsAdapter?.updateCards(cards)
        }

        LiveDataObserver.observe(viewModel.loadingVisibility, this) { visibility ->
            requireView().findViewById<ProgressBar>(R.id.cardsProgress).visibility = visibility
        }

        LiveDataObserver.observe(viewModel.isRefreshing, this) { refreshing ->
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshCards).isRefreshing =
                refreshing
        }

        // Each error arrives wrapped in an event whose value is shown in a dialog; nothing is
        // shown while the fragment has no activity.
        LiveDataObserver.observe(viewModel.error, this) { event ->
            activity?.let {
                ErrorDialogs.show(it, event.value)
            }
        }
    }

    override fun subscribeEvents() {
        // When mainViewModel is null, none of the three subscriptions is made, so removals,
        // selections and filters from the main screen do not reach this list.
        mainViewModel?.cardRemovedEvents()?.let { events ->
            LiveDataObserver.observe(events, this) { cardId ->
                viewModel.removeCard(cardId)
            }
        }

        mainViewModel?.cardSelectedEvents()?.let { events ->
            LiveDataObserver.observe(events, this) { card ->
                viewModel.selectCard(card)
            }
        }

        mainViewModel?.filterEvents()?.let { events ->
            LiveDataObserver.observe(events, this) { query ->
                viewModel.filter(query)
            }
        }
    }


    /**
     * Long-press menu for one card; editing and opening go to this fragment's view model, while
     * the card action goes through the activity's MainViewModel.
     */
    private fun showCardDialog(card: CardModel) {
        CardActionsDialog.create(card).also {
            it.setOnEditListener {
                viewModel.editCard(activity, it)
            }
            it.setOnOpenListener {
                viewModel.openCard(activity, it)

            }
            it.setOnCardActionListener {
                // Selecting and sharing both need the activity, so neither happens while the
                // fragment is detached.
                activity?.let { activity ->
                    mainViewModel?.setSelectedCard(it)
                    // The card is made the selected card first, so the share call acts on the card
                    // that was just long-pressed.
                    mainViewModel?.shareSelectedCard(activity)
                }
            }
        }.show(childFragmentManager, CardActionsDialogFragment::class.java.simpleName)
    }
}
