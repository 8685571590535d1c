/*
 * Reads the contacts from the repository and turns them into one tile per group type, in the order
 * stored in ContactListOptions. load and refresh both go through refresh, then show rebuilds the
 * tiles from the kept contacts and the search text. A drag writes the new order back to options,
 * and a tap navigates to that group's contacts list.
 */
package play.me.hihello.app.presentation.ui.contacts.groups

import android.content.Context
import android.view.View
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.navigation.Navigation
import kotlinx.coroutines.launch
import play.me.hihello.app.R
import play.me.hihello.app.data.models.FirebaseError
import play.me.hihello.app.data.models.FirebaseSuccess
import play.me.hihello.app.data.models.api.contact.UnifiedContactModel.ContactSource
import play.me.hihello.app.data.repository.ContactRepository
import play.me.hihello.app.helpers.livedata.fire
import play.me.hihello.app.presentation.ui.contacts.index.ContactListOptions
import play.me.hihello.app.presentation.ui.contacts.index.ContactsNavArgs
import play.me.hihello.app.presentation.ui.models.ContactGroupModel
import play.me.hihello.app.presentation.ui.models.v2.ContactModel

/** The contact groups (all contacts, scanned contacts) with their counts, in the order the user dragged them to. */
class ContactGroupsViewModel(
    private val context: Context,
    private val repository: ContactRepository,
    private val options: ContactListOptions
) : ViewModel() {

    val groups = MutableLiveData<List<ContactGroupModel>>()
    val progressVisibility = MutableLiveData(View.GONE)
    val error = MutableLiveData<Throwable>()
    val emptyVisibility = MutableLiveData(View.GONE)
    val refreshing = MutableLiveData(false)

    /**
     * The last contacts read; a failed read keeps them, so the counts stay as they were.
     */
    private var contacts = listOf<ContactModel>()
    private var query = ""

    fun load() {
        // Only the first load shows the big progress; refresh leaves it to the swipe indicator.
        progressVisibility.value = View.VISIBLE
        refresh()
    }

    fun refresh() {
        viewModelScope.launch {
            when (val result = repository.getContacts()) {
                is FirebaseSuccess -> contacts = result.value
                is FirebaseError -> error.fire(result.value)
                else -> {}
            }
            // show runs after a failure too, so the tiles and the empty view still update.
            show()
            progressVisibility.value = View.GONE
            refreshing.value = false
        }
    }

    /** A contact was added elsewhere: the counts are read again. */
    fun onContactSelected(contact: ContactModel) = refresh()

    fun onSearchQuery(query: String) {
        this.query = query.trim()
        show()
    }

    fun onGroupsChanged(groups: List<ContactGroupModel>) {
        val moved = groups.map { it.groupType }
        // Dragged groups come first, then any stored type they lack. With stored [all, scanned]
        // and a search showing only scanned, the new order is [scanned, all].
        options.groupOrder = moved + options.groupOrder.filter { it !in moved }
    }

    /** Opens the contacts list of the group. */
    fun onGroupSelected(activity: FragmentActivity?, groupType: String) {
        // With no activity there is nothing to navigate from.
        val navController = Navigation.findNavController(activity ?: return, R.id.mainNavHostFragment)
        // Navigates only while the groups screen is current, so a second tap after the move does
        // not navigate again.
        if (navController.currentDestination?.id == R.id.contactGroupsFragment) {
            navController.navigate(R.id.actionContactGroupsToContacts, bundleOf(ContactsNavArgs.SOURCE to groupType))
        }
    }

    private fun show() {
        groups.value = options.groupOrder.map { type ->
            val members = if (type == ContactGroupModel.TYPE_SCANNED) contacts.filter { ContactSource.SCAN.ordinal in it.sources } else contacts
            val title = if (type == ContactGroupModel.TYPE_SCANNED) R.string.contact_group_scanned else R.string.contact_group_all
            ContactGroupModel(members, context.getString(title), members.size.toString(), title, type)
        }.filter { it.groupTitle.contains(query, ignoreCase = true) }
        // The empty view follows all contacts, not the filtered tiles.
        emptyVisibility.value = if (contacts.isEmpty()) View.VISIBLE else View.GONE
    }
}
