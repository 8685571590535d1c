/*
 * Shows contact groups in a two-column grid and connects it to ContactGroupsViewModel through a
 * list adapter, an ItemTouchHelper and pull-to-refresh. onViewCreated builds the adapter and views
 * first, then the toolbar, and only then asks the view model to load. observeViewModel pushes
 * groups, progress, empty-state, refreshing and error values into the views, and forwards search
 * and contact events from the activity's view model. The adapter is state shared by setup, the
 * observers and onDestroyView.
 */
package play.me.hihello.app.presentation.ui.contacts.groups

import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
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
import play.me.hihello.app.presentation.ui.share.app.ShareIntentFactory
import play.me.hihello.app.helpers.activity.showError
import play.me.hihello.app.helpers.livedata.observeChanges
import play.me.hihello.app.helpers.ui.ContactGroupsItemBinder

class ContactGroupsFragment : BaseFragment(R.layout.fragment_contact_groups) {

    /**
     * Resolved on first access; it is null when the host is not MainActivity, and then search and
     * contact events are simply not observed.
     */
    private val mainViewModel by lazy { (activity as? MainActivity)?.viewModel }
    private val groupsViewModel: ContactGroupsViewModel by viewModel()

    /**
     * Nullable because it exists only from setupRecyclerView until onDestroyView; observers use
     * safe calls, so any group list arriving while it is null is dropped.
     */
    private var adapter: ContactGroupsAdapter? = null

    // region Initializers

    private fun setupToolbar() {
        activity?.findViewById<HelloAppBarLayout>(R.id.mainAppBarContainer)?.also { appBar ->
            appBar.findViewById<Toolbar>(R.id.toolbar).title = activity?.getString(R.string.contact_groups_toolbar_title)
            appBar.findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.ic_hihello_corner_logo)
            appBar.findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
                val intent = activity?.let { ShareIntentFactory.create(it) }
                startActivity(intent)
            }
        }
    }

    private fun setupRecyclerView() {
        adapter = ContactGroupsAdapter().apply {
            // Each list change the adapter reports is handed to the view model.
            onListChanged { groups -> groupsViewModel.onGroupsChanged(groups) }
        }

        adapter?.let { groupsAdapter ->
            val binder = ContactGroupsItemBinder(groupsAdapter)
            // The binder is given the same adapter that is attached to the RecyclerView below, so
            // touch gestures act on the displayed list.
            ItemTouchHelper(binder).attachToRecyclerView(
                requireView().findViewById<RecyclerView>(R.id.contactGroupsRecyclerView)
            )
        }

        requireView().findViewById<RecyclerView>(R.id.contactGroupsRecyclerView).run {
            // Two columns per row.
            layoutManager = GridLayoutManager(context, 2)
            adapter = this@ContactGroupsFragment.adapter
        }

        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshContactGroups).run {
            setColorSchemeColors(ContextCompat.getColor(context, R.color.colorPrimary))
            setOnRefreshListener { groupsViewModel.refresh() }
        }

        // Passes the hosting activity, which is null if the fragment is detached, together with
        // the clicked group's type.
        adapter?.apply { onGroupClicked { group -> groupsViewModel.onGroupSelected(activity, group.groupType) } }
    }

    override fun observeViewModel(): Unit = with(groupsViewModel) {

        groups.observeChanges(this@ContactGroupsFragment) {
            adapter?.submitList(it)
        }

        progressVisibility.observeChanges(this@ContactGroupsFragment) {
            // The observed value is assigned directly as a View visibility value.
            requireView().findViewById<ProgressBar>(R.id.contactGroupsProgress).run { visibility = it }
        }

        error.observeChanges(this@ContactGroupsFragment) {
            activity?.let { activity ->
                activity.showError(it)
            }
        }

        emptyVisibility.observeChanges(this@ContactGroupsFragment) {
            requireView().findViewById<TextView>(R.id.contactGroupsEmptyContainer).run { visibility = it }
        }

        refreshing.observeChanges(this@ContactGroupsFragment) {
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshContactGroups).run {
                isRefreshing = it
            }
        }

        // Safe calls skip both event streams when there is no MainActivity view model.
        mainViewModel?.searchEvents?.observeChanges(this@ContactGroupsFragment) { search ->
            groupsViewModel.onSearchQuery(search)
        }

        mainViewModel?.contactEvents?.observeChanges(this@ContactGroupsFragment) { contact ->
            groupsViewModel.onContactSelected(contact)
        }
    }

    // endregion

    // region Lifecycle

    override fun onDestroyView() {
        // The callback is cleared before the adapter is dropped, so the adapter no longer holds
        // the lambda that calls this fragment's view model.
        adapter?.onListChanged(null)

        adapter = null

        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupRecyclerView()

        setupToolbar()

        // Runs after setupRecyclerView, so the adapter already exists when loaded groups are
        // delivered.
        groupsViewModel.load()
    }

    // endregion
}
