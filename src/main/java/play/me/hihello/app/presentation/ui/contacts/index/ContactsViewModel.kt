/*
 * Reads the contacts, keeps those of the chosen source, and turns them into headers and rows for
 * the list. Each read, search change, added contact or options change ends in show, which filters,
 * sorts and groups the kept contacts again. It observes ContactListOptions forever from init and
 * removes the observer in onCleared. When the display changes, it posts to exactly one of the two
 * layout events.
 */
package play.me.hihello.app.presentation.ui.contacts.index

import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch
import play.me.hihello.app.R
import play.me.hihello.app.data.models.ContactListDisplayType
import play.me.hihello.app.data.models.ContactListSortType
import play.me.hihello.app.data.models.FirebaseError
import play.me.hihello.app.data.models.FirebaseSuccess
import play.me.hihello.app.data.models.api.contact.UnifiedContactModel.ContactSource
import play.me.hihello.app.data.repository.ContactRepository
import play.me.hihello.app.helpers.livedata.fire
import play.me.hihello.app.presentation.ui.models.ContactGroupModel
import play.me.hihello.app.presentation.ui.models.ContactListItem
import play.me.hihello.app.presentation.ui.models.ContactListModel
import play.me.hihello.app.presentation.ui.models.HeaderListModel
import play.me.hihello.app.presentation.ui.models.v2.ContactModel

/**
 * The contacts of one group (its source: all or scanned), sorted as the list options say, under a
 * header per first letter (or per month for the recent sorts), filtered by the search text.
 */
class ContactsViewModel(private val repository: ContactRepository, private val options: ContactListOptions) : ViewModel() {

    val openSwipeEvent = MutableLiveData<ContactModel>()
    val clearButtonVisibility = MutableLiveData(View.GONE)
    val noResultsVisibility = MutableLiveData(View.GONE)
    val emptyVisibility = MutableLiveData(View.GONE)
    val progressVisibility = MutableLiveData(View.GONE)
    val clearSearchText = MutableLiveData<Unit>()
    val contactItems = MutableLiveData<List<ContactListItem>>()
    val title = MutableLiveData<String>()
    val error = MutableLiveData<Throwable>()
    val refreshing = MutableLiveData(false)
    val listLayoutEvent = MutableLiveData<Unit>()
    val gridLayoutEvent = MutableLiveData<Unit>()

    /** The layout to start with; a change of the list options posts a layout event. */
    var displayType: ContactListDisplayType = options.state.value!!.display
        private set

    private var source = ContactGroupModel.TYPE_ALL
    /**
     * Null until the first successful read. show does nothing until then, so the empty and
     * no-results views stay hidden during the first load.
     */
    private var contacts: List<ContactModel>? = null
    private var query = ""

    private val optionsObserver = Observer<ContactListOptions.State> { state ->
        if (state.display != displayType) {
            displayType = state.display
            // Only the current layout's event holds a value, so a new view gets that one alone.
            (if (state.isDisplayList()) listLayoutEvent else gridLayoutEvent).value = Unit
            (if (state.isDisplayList()) gridLayoutEvent else listLayoutEvent).value = null
        }
        // Runs on every options change, so a new sort redraws the list.
        show()
    }

    init {
        // observeForever has no lifecycle owner, so only onCleared stops it. The first call comes
        // at once and does nothing, because contacts is still null.
        options.state.observeForever(optionsObserver)
    }

    override fun onCleared() = options.state.removeObserver(optionsObserver)

    fun init(activity: FragmentActivity, source: String) {
        this.source = source
        title.value = activity.getString(if (source == ContactGroupModel.TYPE_SCANNED) R.string.contact_group_scanned else R.string.contacts_toolbar_title)
        // The first load shows the big progress.
        load(false)
    }

    fun refresh() = load(true)

    /** Another screen deleted a contact: the list is read again. */
    fun onDeleteConfirmed() = load(true)

    /** A contact was added or changed elsewhere: it takes its place in the list. */
    fun onContactAdded(contact: ContactModel) {
        // Drops the old copy by id, appends the new one and filters by source again, so a contact
        // that stops being scanned leaves the scanned list. Before the first read, contacts stays
        // null; show re-sorts the list.
        contacts = contacts?.filter { it.id != contact.id }?.plus(contact)?.filter { it.inSource() }
        show()
    }

    fun openContact(contact: ContactModel) = openSwipeEvent.fire(contact)

    fun onSearchChanged(text: String) {
        query = text.trim()
        show()
    }

    fun onSearchQuery(text: String) = onSearchChanged(text)

    fun clearSearch() = clearSearchText.fire(Unit)

    private fun load(pull: Boolean) {
        // A pull refresh leaves the big progress hidden; refreshing ends the swipe indicator
        // afterwards.
        if (!pull) progressVisibility.value = View.VISIBLE
        viewModelScope.launch {
            when (val result = repository.getContacts()) {
                is FirebaseSuccess -> contacts = result.value.filter { it.inSource() }
                is FirebaseError -> error.fire(result.value)
                else -> {}
            }
            show()
            progressVisibility.value = View.GONE
            refreshing.value = false
        }
    }

    /**
     * Every contact belongs to the all source; the scanned source needs the SCAN ordinal among
     * sources.
     */
    private fun ContactModel.inSource() = source != ContactGroupModel.TYPE_SCANNED || ContactSource.SCAN.ordinal in sources

    private fun show() {
        val all = contacts ?: return
        // The sort is read fresh on every call.
        val sort = options.state.value!!.sort
        val found = all.filter { it.matches(query) }
        val items = mutableListOf<ContactListItem>()
        // groupBy keeps the sorted order inside each header and orders headers by first
        // appearance, so each letter or month appears once. Sort names "1ann", "amy" and "bob"
        // give #, A and B.
        sorted(found, sort).groupBy { header(it, sort) }.forEach { (header, group) ->
            items.add(HeaderListModel(header))
            group.mapTo(items) { ContactListModel(it) }
        }
        contactItems.value = items
        // The empty view means no contacts in the source; no results means contacts exist but none
        // match the search.
        emptyVisibility.value = if (all.isEmpty()) View.VISIBLE else View.GONE
        noResultsVisibility.value = if (all.isNotEmpty() && found.isEmpty()) View.VISIBLE else View.GONE
        clearButtonVisibility.value = if (query.isEmpty()) View.GONE else View.VISIBLE
    }

    private companion object {
        /** Name, company, title or an email address holds the text, in any case. */
        private fun ContactModel.matches(query: String) =
            (listOf(displayName, company, title) + emails.map { it.text }).any { it.contains(query, ignoreCase = true) }

        /**
         * Blank parts are dropped, displayName stands in when no part is left, and the name is
         * lowercased so case does not split the order. Given "Ann" and family "Lee" give "ann
         * lee", or "lee ann" last-first.
         */
        private fun ContactModel.sortName(lastFirst: Boolean) = with(name) {
            (if (lastFirst) listOf(family, given) else listOf(given, family)).filterNot { it.isNullOrBlank() }.joinToString(" ")
        }.ifEmpty { displayName }.lowercase()

        private fun sorted(contacts: List<ContactModel>, sort: ContactListSortType) = when (sort) {
            ContactListSortType.ALPHABETICAL_FIRSTNAME -> contacts.sortedBy { it.sortName(false) }
            ContactListSortType.ALPHABETICAL_LASTNAME -> contacts.sortedBy { it.sortName(true) }
            // createdAt is read as epoch milliseconds, as header's Date shows, so larger means
            // newer.
            ContactListSortType.CHRONOLOGICAL_RECENT_FIRST -> contacts.sortedByDescending { it.createdAt }
            ContactListSortType.CHRONOLOGICAL_RECENT_LAST -> contacts.sortedBy { it.createdAt }
        }

        /** The first letter of the name sorted by ("#" when it is no letter), or the month met. */
        private fun header(contact: ContactModel, sort: ContactListSortType) = when (sort) {
            // Letter headers use the same sort name as sorted, so they agree with the order. Month
            // headers are formatted in the device locale, so contacts of one month share a header.
            ContactListSortType.ALPHABETICAL_FIRSTNAME, ContactListSortType.ALPHABETICAL_LASTNAME ->
                contact.sortName(sort == ContactListSortType.ALPHABETICAL_LASTNAME).firstOrNull()?.takeIf { it.isLetter() }?.uppercase() ?: "#"
            else -> SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(Date(contact.createdAt))
        }
    }
}
