/*
 * Shows the contacts screen: it pushes LiveData from a ContactsViewModel and from the host
 * activity's shared view model into views, and sends user input (refresh, search text, clear, item
 * clicks) back to the view model. On view creation it wires listeners, sets up the activity's
 * toolbar, picks a grid or linear adapter from the stored display type, then calls init with the
 * navigation source. Later list or grid events switch the layout, and the adapter is replaced only
 * when its kind changes. Opening a contact navigates to a swipe screen with the ids of all contact
 * rows and the chosen contact's position among them.
 */
package play.me.hihello.app.presentation.ui.contacts.index

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.navigation.Navigation
import androidx.navigation.fragment.navArgs
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.jay.widget.StickyHeadersGridLayoutManager
import com.jay.widget.StickyHeadersLinearLayoutManager
import org.koin.androidx.viewmodel.ext.android.viewModel
import play.me.hihello.app.R
import play.me.hihello.app.R.id as ViewIds
import play.me.hihello.app.data.models.ContactListDisplayType
import play.me.hihello.app.helpers.activity.hideKeyboard
import play.me.hihello.app.helpers.activity.showError
import play.me.hihello.app.helpers.livedata.observe
import play.me.hihello.app.presentation.ui.adapters.ContactGridAdapter
import play.me.hihello.app.presentation.ui.adapters.ContactLinearAdapter
import play.me.hihello.app.presentation.ui.adapters.ContactListAdapter
import play.me.hihello.app.presentation.ui.custom.BaseFragment
import play.me.hihello.app.presentation.ui.custom.HelloAppBarLayout
import play.me.hihello.app.presentation.ui.main.MainActivity
import play.me.hihello.app.presentation.ui.models.ContactListModel
import play.me.hihello.app.presentation.ui.models.ContactSwipeModel
import play.me.hihello.app.presentation.ui.models.v2.ContactModel

class ContactsFragment : BaseFragment(R.layout.contacts_fragment_layout) {

    private val navArgs by navArgs<ContactsNavArgs>()
    private val viewModel by viewModel<ContactsViewModel>()

    /**
     * Null when the host activity is not a MainActivity; then the shared search, add and delete
     * events are never observed and no contact is marked as selected.
     */
    private val mainViewModel by lazy {
        (activity as? MainActivity)?.viewModel
    }

    /**
     * Null before a layout is applied and after onDestroyView. Its concrete class records which
     * layout is active, and applyListLayout and applyGridLayout read that.
     */
    private var adapter: ContactListAdapter? = null

    // Views looked up by id, kept until the view hierarchy is destroyed
    private var viewCache: HashMap<Int, View?>? = null

    override fun bindObservers() {

        observe(viewModel.openSwipeEvent, this) { contactModel->
            openSwipeView(contactModel)
        }

        observe(viewModel.clearButtonVisibility, this) { visibility ->
            (findCachedViewById(ViewIds.btnClearSearchContacts) as TextView).visibility = visibility
        }

        observe(viewModel.noResultsVisibility, this) { visibility ->
            (findCachedViewById(ViewIds.contactsSearchNoResults) as AppCompatTextView).visibility = visibility
        }

        observe(viewModel.clearSearchText, this) {
            (findCachedViewById(ViewIds.edtContactsSearch) as EditText).text.clear()
        }


        // Each shared event is observed only if the activity's view model exists. Otherwise the
        // let block is skipped and nothing is observed.
        mainViewModel?.searchQueryEvent?.let { event ->
            observe(event, this) {
                viewModel.onSearchQuery(it)
            }
        }

        mainViewModel?.contactEvent?.let { event ->
            observe(event, this) {
                viewModel.onContactAdded(it)
            }
        }

        mainViewModel?.contactDeletedEvents?.let { event ->
            observe(event, this) {
                viewModel.onDeleteConfirmed()
            }
        }

    }

    /**
     * The selected contact is set before the list is checked, so it stays set even when no
     * navigation happens because contactItems has no value.
     */
    private fun openSwipeView(contactModel: ContactModel) {
        mainViewModel?.setSelectedContact(contactModel)

        viewModel.contactItems.value?.let { list ->
            val listIds = arrayListOf<String>()
            // Only ContactListModel rows are collected, so header rows are skipped and the index
            // counts contacts, not adapter positions. Example: items [header, x, y, header, z]
            // with z tapped give ids [x, y, z] and index 2. An id not found gives index -1, and
            // that value is passed on unchanged.
            for (item in list) {
                if (item is ContactListModel) {
                    listIds.add(item.contactModel.id)
                }
            }
            val index = listIds.indexOf(contactModel.id)

            val swipeData = ContactSwipeModel(
                listIds,
                index
            )

            activity?.let { context ->
                Navigation.findNavController(context, R.id.mainNavHostFragment)
                    ?.navigate(ContactsFragmentDirections.actionContactSwipe(swipeData))
            }
        }
    }

    private fun applyGridLayout() {
        // The adapter is rebuilt only when none exists or it is the linear kind. The old adapter
        // is released first, and an existing grid adapter is kept with its items.
        if (adapter == null || adapter is ContactLinearAdapter) {
            adapter?.release()
            adapter = ContactGridAdapter()
        }

        val recycler = findCachedViewById(ViewIds.contactsRecyclerView) as RecyclerView
        // With 2 columns, header positions return span 2 so they fill a whole row, and every other
        // item takes 1 column. The cast relies on the adapter being a ContactGridAdapter, which
        // the block above ensures.
        val headerSpanLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return if ((adapter as ContactGridAdapter).isHeaderPosition(position)) 2 else 1
            }
        }
        // A new layout manager is created on every call, even when the adapter is kept.
        recycler.layoutManager = StickyHeadersGridLayoutManager<ContactGridAdapter>(
            activity,
            2
        ).apply {
            setSpanSizeLookup(headerSpanLookup)
        }

        (findCachedViewById(ViewIds.contactsRecyclerView) as RecyclerView).adapter = adapter

        // The click listener is set again on each call so that a newly created adapter also opens
        // contacts.
        adapter?.setOnItemClickListener { item ->
            viewModel.openContact(item.contactModel)
        }
    }

    private fun applyListLayout() {
        // Mirrors applyGridLayout: a linear adapter is created only when none exists or the
        // current one is the grid kind.
        if (adapter == null || adapter is ContactGridAdapter) {
            adapter?.release()
            adapter = ContactLinearAdapter()
        }
        val recycler = findCachedViewById(ViewIds.contactsRecyclerView) as RecyclerView
        recycler.layoutManager = StickyHeadersLinearLayoutManager<ContactLinearAdapter>(
            activity
        )

        (findCachedViewById(ViewIds.contactsRecyclerView) as RecyclerView).adapter = adapter

        adapter?.setOnItemClickListener { item ->
            viewModel.openContact(item.contactModel)
        }
    }

    /**
     * The toolbar is in the activity's app bar, not in this fragment's view, so it is looked up
     * through the activity and the app bar's own view cache.
     */
    private fun setupToolbar() {
        activity?.let { activity ->
            activity.findViewById<HelloAppBarLayout>(ViewIds.mainAppBarContainer)?.let { appBar ->

                (appBar.findCachedViewById(ViewIds.toolbar) as Toolbar).title = getActivity()?.getString(R.string.contacts_toolbar_title)

                (appBar.findCachedViewById(ViewIds.toolbar) as Toolbar?)?.setNavigationIcon(R.drawable.ic_back_purple)
                (appBar.findCachedViewById(ViewIds.toolbar) as Toolbar?)?.setNavigationOnClickListener {
                    getActivity()?.onBackPressed()
                }
            }
        }
    }

    /**
     * These listeners are attached once per view creation, using views from the current hierarchy.
     */
    private fun setupListeners() {
        (findCachedViewById(ViewIds.swipeRefreshContacts) as SwipeRefreshLayout).setColorSchemeColors(ContextCompat.getColor((findCachedViewById(ViewIds.swipeRefreshContacts) as ViewGroup).context, R.color.colorPrimary))

        (findCachedViewById(ViewIds.swipeRefreshContacts) as SwipeRefreshLayout).setOnRefreshListener {
            viewModel.refresh()
        }
        (findCachedViewById(ViewIds.btnClearSearchContacts) as TextView).setOnClickListener {
            viewModel.clearSearch()
        }

        (findCachedViewById(ViewIds.edtContactsSearch) as EditText).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Every edit reaches onSearchChanged, including the clear done when
                // clearSearchText fires.
                viewModel.onSearchChanged(s.toString())
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        (findCachedViewById(ViewIds.edtContactsSearch) as EditText).setOnKeyListener(object : View.OnKeyListener {
            override fun onKey(v: View?, keyCode: Int, event: KeyEvent): Boolean {
                // The keyboard is hidden only on the key-down of Enter, so the matching key-up
                // does not hide it a second time.
                if (event.action == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        activity?.let {
                            hideKeyboard(it)
                        }
                    }
                }
                // Returning false leaves the key unconsumed, so the EditText still handles Enter
                // in its usual way.
                return false
            }
        })
    }

    override fun onDestroyView() {
        // Dropping the adapter makes the next view creation build a fresh one, because the layout
        // methods only create an adapter when it is null or of the other kind.
        adapter = null
        activity?.let {
            hideKeyboard(it)
        }
        // The base then clears the views cached from this view hierarchy.
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupListeners()

        setupToolbar()

        /**
         * Apply list/grid layout at start
         */
        when (viewModel.displayType) {
            // The layout is chosen before init so an adapter is in place when the first items
            // arrive.
            ContactListDisplayType.LIST -> {
                applyListLayout()
            }
            // For any other display type the adapter stays null, and setItems is skipped until a
            // list or grid event applies a layout.
            ContactListDisplayType.GRID -> {
                applyGridLayout()
            }
            else -> {}
        }

        // init runs only while the fragment is attached to an activity, which also serves as the
        // context.
        activity?.let { context ->
            viewModel.init(context, navArgs.source)
        }
    }

    override fun observeState() {
        // Each list update goes back to the top, so results from a search or refresh start at the
        // first row.
        observe(viewModel.contactItems, this) { items ->
            adapter?.setItems(items)
            (findCachedViewById(ViewIds.contactsRecyclerView) as RecyclerView).smoothScrollToPosition(0)
        }

        observe(viewModel.title, this) { title ->
            activity?.findViewById<HelloAppBarLayout>(ViewIds.mainAppBarContainer)?.let { layout ->
                (layout.findCachedViewById(ViewIds.toolbar) as Toolbar?)?.apply {
                    this.title = title
                }
            }
        }

        observe(viewModel.emptyVisibility, this) { visibility ->
            (findCachedViewById(ViewIds.contactsEmptyContainer) as TextView).visibility = visibility
        }

        // The error is dropped if the fragment is no longer attached to an activity.
        observe(viewModel.error, this) { error ->
            val context = activity ?: return@observe

            showError(
                context, error
            )
        }

        observe(viewModel.progressVisibility, this) { visibility ->
            (findCachedViewById(ViewIds.contactsProgress) as ProgressBar).visibility = visibility
        }

        observe(viewModel.refreshing, this) { isRefreshing ->
            (findCachedViewById(ViewIds.swipeRefreshContacts) as SwipeRefreshLayout).isRefreshing = isRefreshing
        }

        observe(viewModel.listLayoutEvent, this) {
            applyListLayout()
        }

        observe(viewModel.gridLayoutEvent, this) {
            applyGridLayout()
        }
    }

    /**
     * Returns a view from the current hierarchy, looked up once and then cached. With no view it
     * returns null and caches nothing. A null result from findViewById is stored, but it reads the
     * same as a miss, so the lookup is tried again next time. Callers cast the result to a
     * non-null type, so a missing view throws there.
     */
    fun findCachedViewById(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var view = viewCache!![id]
        if (view == null) {
            val root = getView() ?: return null
            view = root.findViewById(id)
            viewCache!![id] = view
        }
        return view
    }

    /**
     * Emptying the map stops lookups made after a new view hierarchy from returning views that
     * belong to the old one.
     */
    override fun clearFindViewByIdCache() {
        viewCache?.clear()
    }

}
