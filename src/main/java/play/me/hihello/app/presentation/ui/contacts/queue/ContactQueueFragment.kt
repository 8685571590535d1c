/*
 * Shows a queue of contact items in a swipeable list driven by ContactQueueViewModel. The view
 * model's LiveData streams fill the list and drive the empty-state container, the progress view,
 * the pull-to-refresh spinner and the error modals. Swiping a card removes it and opens an undo
 * snackbar. Undo puts the item back, and any other dismissal passes it to ignoreRequest.
 */
package play.me.hihello.app.presentation.ui.contacts.queue

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ItemTouchHelper
import com.google.android.material.snackbar.Snackbar
import play.me.hihello.app.helpers.activity.showModal
import play.me.hihello.app.helpers.livedata.observeValue
import play.me.hihello.app.presentation.ui.adapters.ContactQueueAdapter
import kotlinx.android.synthetic.main.fragment_contact_queue.*
import org.koin.androidx.viewmodel.ext.android.getViewModel
import play.me.hihello.app.R
import play.me.hihello.app.presentation.ui.custom.BaseFragment
import play.me.hihello.app.presentation.ui.custom.HelloAppBarLayout

class ContactQueueFragment :
    BaseFragment(R.layout.fragment_contact_queue) {

    private val viewModel: ContactQueueViewModel by lazy {
        getViewModel<ContactQueueViewModel>()
    }

    private val adapter: ContactQueueAdapter by lazy {
        ContactQueueAdapter(arrayListOf())
    }

    private fun showUndoSnackbar(item: ContactQueueAdapter.Item) {
        val activity = activity ?: return

        val parentLayout = activity.findViewById<View>(android.R.id.content)
        // The snackbar is anchored to the activity's root content view. If another swipe shows a
        // new snackbar while this one is up, the Snackbar library dismisses this one with a
        // non-action event, so the earlier item's request is ignored at once.
        val snackbar = Snackbar.make(parentLayout, R.string.contact_queue_request_ignored, Snackbar.LENGTH_LONG)
            .setAction(R.string.contact_queue_undo) { adapter.restoreItem(item) }
            .addCallback(object : Snackbar.Callback() {
                // The ignore request reaches the view model only when the snackbar is dismissed,
                // after its long display time, and not by Undo.
                override fun onDismissed(snackbar: Snackbar?, event: Int) {
                    if (event != DISMISS_EVENT_ACTION) viewModel.ignoreRequest(item)
                }
            })
        snackbar.show()
    }

    private fun setupToolbar() {
        val activity = activity ?: return

        activity.findViewById<HelloAppBarLayout>(R.id.mainAppBarContainer)?.run {
            findViewById<Toolbar>(R.id.toolbar).title = getString(R.string.contact_queue_title)
            findViewById<Toolbar>(R.id.toolbar)?.setNavigationIcon(R.drawable.ic_back_purple)
            findViewById<Toolbar>(R.id.toolbar)?.setNavigationOnClickListener {
                this@ContactQueueFragment.activity?.onBackPressed()
            }
        }
    }

    private fun setupRecyclerView() {
        contactQueueRecyclerView.adapter = adapter

        val cardDelete = contactQueueRecyclerView.context.run {
            val color = ContextCompat.getColor(this, R.color.tomato)
            ColorDrawable(color)
        }

        ItemTouchHelper(ContactQueueAdapter.SwipeCallback(adapter, cardDelete))
            .attachToRecyclerView(contactQueueRecyclerView)

        // A swiped item goes to the undo snackbar instead of straight to the view model, so its
        // removal can still be reverted.
        adapter.setOnSwipeListener { showUndoSnackbar(it) }
        adapter.setOnItemClickListener {
            viewModel.onContactClicked(it)
        }

        // Pull-to-refresh only asks the view model to refresh. The spinner is stopped by the
        // isRefreshing observer, not here.
        contactQueueSwipeToRefresh.setOnRefreshListener {
            viewModel.refresh()
        }

        contactQueueProgress.run {
            setBackgroundColor(Color.TRANSPARENT)
        }
    }

    override fun observeViewModel() {
        viewModel.queue.observeValue(this) {
            adapter.setItems(it)
        }

        // The view model emits View visibility constants, which are assigned directly to the
        // views.
        viewModel.pendingVisibility.observeValue(this) {
            noPendingExchangedContainer.visibility = it
        }

        viewModel.progressVisibility.observeValue(this) {
            contactQueueProgress.visibility = it
        }

        // An error is dropped if the fragment has no activity when it arrives.
        viewModel.error.observeValue(this) {
            activity?.let { activity ->
                showModal(activity, it)
            }
        }

        viewModel.isRefreshing.observeValue(this) {
            contactQueueSwipeToRefresh.isRefreshing = it
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The adapter and listeners are in place before load() is called, so the first results
        // have a list to land in.
        setupRecyclerView()
        setupToolbar()
        viewModel.load()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
