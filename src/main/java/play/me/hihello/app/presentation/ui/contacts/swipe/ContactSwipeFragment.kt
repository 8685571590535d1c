/*
 * Pages through a set of contacts in a ViewPager, with one ContactDetailsFragment for each contact
 * id, driven by ContactCardViewModel. The view model's swipeModel rebuilds the pager, and its
 * contact stream updates the shared app bar and the share button. Page swipes report the new
 * position back to the view model. Contacts selected or updated through MainActivity's view model
 * are passed on to selectContact. The shown contact is marked active on that activity view model
 * and cleared when the view is destroyed.
 */
package play.me.hihello.app.presentation.ui.contacts.swipe

import android.content.res.ColorStateList
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.navigation.fragment.navArgs
import androidx.viewpager.widget.ViewPager
import com.google.android.material.floatingactionbutton.FloatingActionButton
import play.me.hihello.app.helpers.core.toColorRes
import play.me.hihello.app.helpers.livedata.observeValue
import play.me.hihello.app.helpers.ui.ContactSwipeAdapter
import kotlinx.android.synthetic.main.fragment_card_swipe.*
import org.koin.androidx.viewmodel.ext.android.getViewModel
import play.me.hihello.app.R
import play.me.hihello.app.presentation.ui.contacts.details.ContactDetailsFragment
import play.me.hihello.app.presentation.ui.custom.BaseFragment
import play.me.hihello.app.presentation.ui.custom.HelloAppBarLayout
import play.me.hihello.app.presentation.ui.main.MainActivity
import play.me.hihello.app.presentation.ui.models.ContactSwipeModel
import play.me.hihello.app.presentation.ui.models.v2.ContactModel

class ContactSwipeFragment :
    BaseFragment(R.layout.fragment_card_swipe) {

    private val args by navArgs<ContactSwipeFragmentArgs>()

    private val cardViewModel: ContactCardViewModel by lazy {
        getViewModel<ContactCardViewModel>()
    }

    private val mainActivityModel by lazy {
        // Every use goes through a safe call, so a null here only skips the activity-level
        // updates.
        activity?.let { it as MainActivity }?.viewModel
    }

    private val pagerAdapter by lazy {
        // The adapter is built with childFragmentManager, so the detail pages are children of this
        // fragment. It holds no pages until swipeModel emits.
        ContactSwipeAdapter(emptyList(), childFragmentManager)
    }

    private val pageChangeListener = object : ViewPager.SimpleOnPageChangeListener() {
        override fun onPageSelected(position: Int) {
            super.onPageSelected(position)
            cardViewModel.updatePosition(position)
        }
    }

    private fun setupToolbar() {
        val activity = activity ?: return

        activity.findViewById<HelloAppBarLayout>(R.id.mainAppBarContainer)?.run {
            findViewById<Toolbar>(R.id.toolbar).title =
                this@ContactSwipeFragment.activity?.getString(R.string.contact_details_toolbar_title)
            findViewById<Toolbar>(R.id.toolbar)?.setNavigationIcon(R.drawable.ic_back_purple)
            findViewById<Toolbar>(R.id.toolbar)?.setNavigationOnClickListener {
                this@ContactSwipeFragment.activity?.onBackPressed()
            }
        }
    }

    private fun setupViewPager() {
        cardSwipeViewPager.run {
            adapter = pagerAdapter
            addOnPageChangeListener(pageChangeListener)
        }
    }

    override fun observeViewModel() {
        cardViewModel.run {
            swipeModel.observeValue(this@ContactSwipeFragment) {
                populatePager(it)
            }

            contact.observeValue(this@ContactSwipeFragment) {
                updateContactHeader(it)
            }
        }

        mainActivityModel?.events?.observeValue(this) {
            cardViewModel.selectContact(it)
        }

        // A saved edit of the contact shown also reaches the header.
        mainActivityModel?.contactUpdates?.observeValue(this) {
            cardViewModel.selectContact(it)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViewPager()
        setupToolbar()

        // The pager and header are filled only once the observed streams emit after this load.
        cardViewModel.load(args.initialModel())
    }

    override fun onDestroyView() {
        // Teardown clears the active contact, detaches the page listener and empties the adapter
        // before super runs, so no page callback or old detail fragment outlives the view.
        mainActivityModel?.setActiveContact(null)

        cardSwipeViewPager.clearOnPageChangeListeners()
        pagerAdapter.setFragments(emptyList())
        super.onDestroyView()
    }

    private fun populatePager(model: ContactSwipeModel) {
        // Every emission rebuilds all pages. Each detail fragment gets its id under the
        // extra:contact_model_id argument key.
        val fragments = model.contactIds.map { id ->
            ContactDetailsFragment().apply {
                arguments = bundleOf(
                    "extra:contact_model_id" to id
                )
            }
        }

        pagerAdapter.setFragments(fragments)
        pagerAdapter.notifyDataSetChanged()

        // The pager jumps without animation. With ids [a, b, c] and currentPosition 2, it holds
        // three pages and shows the third. If that changes the current item, onPageSelected fires
        // and updatePosition(2) sends the same position back.
        cardSwipeViewPager.setCurrentItem(model.currentPosition, false)
    }

    private fun updateContactHeader(model: ContactModel) {
        // The contact is published to the activity view model before invalidateOptionsMenu, so a
        // menu rebuilt from that model sees the new contact.
        mainActivityModel?.setActiveContact(model)

        activity?.run {
            invalidateOptionsMenu()

            val appbarLayout = findViewById<HelloAppBarLayout>(R.id.mainAppBarContainer)
            appbarLayout?.findViewById<Toolbar>(R.id.toolbar)?.title = model.displayName

            // The share button belongs to the activity, and its tint comes from the contact's
            // color mapped through toColorRes.
            findViewById<FloatingActionButton>(R.id.btnCardShare).apply {
                backgroundTintList = ColorStateList.valueOf(
                    ContextCompat.getColor(
                        this@run,
                        toColorRes(model.color)
                    )
                )
            }
        }
    }
}
