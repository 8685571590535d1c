/*
 * Shows a swipeable pager of card detail pages and keeps the activity's app bar and share button
 * in step with the card on screen. On view creation it installs an empty pager adapter, sets up
 * the toolbar, then asks CardSwipeViewModel to load the swipe model from the navigation arguments.
 * When cardSwipeLiveData emits, the pager is filled with one CardDetailsFragment per card id and
 * moved to the stored position. Page changes go back to the view model, and cardLiveData then
 * updates MainViewModel's selected card, the toolbar title and the share button tint.
 * onDestroyView undoes the selection, adapter, listeners and button state, because those views
 * belong to the activity and outlive this fragment's view.
 */
package play.me.hihello.app.presentation.ui.cards.swipe

import android.content.res.ColorStateList
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.navArgs
import androidx.viewpager.widget.ViewPager
import com.google.android.material.floatingactionbutton.FloatingActionButton
import org.koin.androidx.viewmodel.ext.android.viewModel
import play.me.hihello.app.R.id as ViewIds
import play.me.hihello.app.helpers.livedata.observeChanges
import play.me.hihello.app.helpers.core.ColorMapper
import play.me.hihello.app.helpers.ui.ContactSwipeAdapter
import play.me.hihello.app.R
import play.me.hihello.app.presentation.ui.cards.details.CardDetailsFragment
import play.me.hihello.app.presentation.ui.custom.BaseFragment
import play.me.hihello.app.presentation.ui.custom.HelloAppBarLayout
import play.me.hihello.app.presentation.ui.main.MainActivity
import play.me.hihello.app.presentation.ui.main.MainViewModel
import play.me.hihello.app.presentation.ui.models.CardSwipeModel
import play.me.hihello.app.presentation.ui.models.v2.CardModel

class CardSwipeFragment : BaseFragment(R.layout.fragment_card_swipe) {

    private val navArgs: CardSwipeFragmentArgs by navArgs()

    private val cardViewModel by viewModel<CardSwipeViewModel>()

    // Taken from the hosting MainActivity, null while the fragment is detached
    private val mainViewModel: MainViewModel? by lazy {
        activity?.run { this as MainActivity }
            ?.viewModel
    }

    /**
     * Nullable because it is created in setupPager and released in onDestroyView; every use goes
     * through a safe call.
     */
    private var adapter: ContactSwipeAdapter? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupPager()
        setupToolbar()
        cardViewModel.loadCardSwipe(navArgs.cardSwipeModel)
    }

    private fun setupToolbar() {
        activity?.run {
            val appbar = findViewById<HelloAppBarLayout?>(ViewIds.mainAppBarContainer)
            appbar?.findViewById<Toolbar>(ViewIds.toolbar)?.title = ""
            appbar?.findViewById<Toolbar>(ViewIds.toolbar)?.setNavigationIcon(R.drawable.ic_back_purple)
            appbar?.findViewById<Toolbar>(ViewIds.toolbar)?.setNavigationOnClickListener { activity?.onBackPressed() }
        }
    }

    private fun setupPager() {
        // The pager starts with no pages and is filled by showCardSwipe, so setupPager must run
        // before loadCardSwipe, as onViewCreated does.
        val fragments = emptyList<Fragment>()
        val pager = requireView().findViewById<ViewPager>(ViewIds.cardSwipeViewPager)
        adapter = ContactSwipeAdapter(fragments, childFragmentManager)
        pager.adapter = adapter
        requireView().findViewById<ViewPager>(ViewIds.cardSwipeViewPager).addOnPageChangeListener(pageChangeListener)
        // The share button is looked up in the activity layout, not this fragment's view; a click
        // shares whatever card MainViewModel holds, which showCard sets.
        activity?.run {
            findViewById<FloatingActionButton?>(ViewIds.btnCardShare)
                ?.setOnClickListener { mainViewModel?.share(activity, mainViewModel?.card) }
        }

    }

    override fun observeData() {
        cardViewModel.cardSwipeLiveData.observeChanges(this, ::showCardSwipe)
        cardViewModel.cardLiveData.observeChanges(this, ::showCard)
        // Skipped entirely when mainViewModel is null, so no card updates are forwarded in that
        // case.
        mainViewModel?.cardUpdates?.observeChanges(this) {
            cardViewModel.onCardSelected(it)
        }
    }

    private fun showCardSwipe(cardSwipeModel: CardSwipeModel) {
        val fragments = cardSwipeModel.cardModelIds.map { cardId ->
            val fragment = CardDetailsFragment()
            // Each page receives only its card id under this key, not the whole card model.
            fragment.arguments = bundleOf("extra:card_model_id" to cardId)
            fragment
        }
        adapter?.setFragments(fragments)
        // After swapping the list the pager must be told the data changed before setCurrentItem;
        // with ids [a, b, c] and currentPosition 2 it opens on c, and passing false jumps there
        // without a scroll animation.
        adapter?.notifyDataSetChanged()
        requireView().findViewById<ViewPager>(ViewIds.cardSwipeViewPager).setCurrentItem(cardSwipeModel.currentPosition, false)
    }

    override fun onDestroyView() {
        activity?.run {
            findViewById<FloatingActionButton?>(ViewIds.btnCardShare)?.hide()
        }
        // Clears the selection so the activity no longer holds this screen's card after the view
        // is gone.
        mainViewModel?.setSelectedCard(null)
        adapter?.setFragments(emptyList())
        // requireView is still valid here because super.onDestroyView runs last.
        requireView().findViewById<ViewPager>(ViewIds.cardSwipeViewPager).adapter = null
        adapter = null
        requireView().findViewById<ViewPager>(ViewIds.cardSwipeViewPager).clearOnPageChangeListeners()

        activity?.run {
            findViewById<FloatingActionButton?>(ViewIds.btnCardShare)?.setOnClickListener(null)
        }
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        activity?.run {
            // Shown on every resume and hidden in onDestroyView, so the button is visible only
            // while this screen is showing.
            findViewById<FloatingActionButton?>(ViewIds.btnCardShare)?.show()
        }
    }

    /**
     * The share button tint comes from ColorMapper's color resource for the card's color value.
     */
    private fun showCard(card: CardModel) {
        mainViewModel?.setSelectedCard(card)
        activity?.run {
            findViewById<HelloAppBarLayout?>(ViewIds.mainAppBarContainer)
                ?.findViewById<Toolbar>(ViewIds.toolbar)?.title = card.identityName
        }
        activity?.run {
            findViewById<FloatingActionButton>(ViewIds.btnCardShare)
                .backgroundTintList =
                ColorStateList.valueOf(
                    ContextCompat.getColor(
                        this,
                        ColorMapper.toColorRes(card.color)
                    )
                )
        }
    }

    /**
     * Lets other code choose the card through the view model instead of touching the pager
     * directly.
     */
    fun setCard(cardModel: CardModel) {
        cardViewModel.selectCard(cardModel)
    }

    private val pageChangeListener = object : ViewPager.SimpleOnPageChangeListener() {
        override fun onPageSelected(position: Int) {
            super.onPageSelected(position)
            // Stores the new page index so the view model can track which card is on screen.
            cardViewModel.setCurrentPosition(position)
        }
    }

}
