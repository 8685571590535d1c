/*
 * A sheet screen that mirrors ContactListOptions' state into its own LiveData. Each click writes
 * one choice through options.set and copies the result back with load.
 */
package play.me.hihello.app.presentation.ui.contacts.index

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import play.me.hihello.app.data.models.ContactListDisplayType
import play.me.hihello.app.data.models.ContactListSortType

/** The sort and display choices of the contacts list; each click is kept at once. */
class ContactListOptionsViewModel(private val options: ContactListOptions) : ViewModel() {

    private val state = MutableLiveData<ContactListOptions.State>()

    fun getState(): LiveData<ContactListOptions.State> = state

    /** Swiping the sheet away closes the screen. */
    fun isHideable() = true

    fun load() {
        // Copies the shared state without observing it, so changes show only when load runs again.
        state.value = options.state.value
    }

    fun onSortAlphaFirstClicked() = set(sort = ContactListSortType.ALPHABETICAL_FIRSTNAME)

    fun onSortAlphaLastClicked() = set(sort = ContactListSortType.ALPHABETICAL_LASTNAME)

    fun onSortRecentFirstClicked() = set(sort = ContactListSortType.CHRONOLOGICAL_RECENT_FIRST)

    fun onSortRecentLastClicked() = set(sort = ContactListSortType.CHRONOLOGICAL_RECENT_LAST)

    fun onDisplayListClicked() = set(display = ContactListDisplayType.LIST)

    fun onDisplayGridClicked() = set(display = ContactListDisplayType.GRID)

    private fun set(sort: ContactListSortType? = null, display: ContactListDisplayType? = null) {
        // A null argument keeps the current value from options; load then refreshes this screen's
        // copy.
        options.set(sort ?: options.state.value!!.sort, display ?: options.state.value!!.display)
        load()
    }
}
