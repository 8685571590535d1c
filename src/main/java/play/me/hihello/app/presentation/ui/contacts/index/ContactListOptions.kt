/*
 * Keeps the contacts list's sort, display and group order in private shared preferences, with
 * defaults when nothing is stored. The sort and display are read once into state, and set writes
 * them and posts a new State, so every observer sees each change. The group order is read and
 * written straight from the preferences on each access.
 */
package play.me.hihello.app.presentation.ui.contacts.index

import android.content.Context
import androidx.lifecycle.MutableLiveData
import play.me.hihello.app.data.models.ContactListDisplayType
import play.me.hihello.app.data.models.ContactListSortType
import play.me.hihello.app.presentation.ui.models.ContactGroupModel

/** How the contacts list is sorted and shown, and the order of the contact groups, kept on the device. */
class ContactListOptions(context: Context) {

    data class State(val sort: ContactListSortType, val display: ContactListDisplayType) {
        fun isSortAlphaFirst() = sort == ContactListSortType.ALPHABETICAL_FIRSTNAME
        fun isSortAlphaLast() = sort == ContactListSortType.ALPHABETICAL_LASTNAME
        fun isSortRecentFirst() = sort == ContactListSortType.CHRONOLOGICAL_RECENT_FIRST
        fun isSortRecentLast() = sort == ContactListSortType.CHRONOLOGICAL_RECENT_LAST
        fun isDisplayList() = display == ContactListDisplayType.LIST
        fun isDisplayGrid() = display == ContactListDisplayType.GRID
    }

    /**
     * Unknown stored names make valueOf throw when state is built.
     */
    private val prefs = context.getSharedPreferences("contact_list_options", Context.MODE_PRIVATE)

    /** The current options; every change is posted here. */
    val state = MutableLiveData(State(
        ContactListSortType.valueOf(prefs.getString(SORT, null) ?: ContactListSortType.ALPHABETICAL_FIRSTNAME.name),
        ContactListDisplayType.valueOf(prefs.getString(DISPLAY, null) ?: ContactListDisplayType.LIST.name)
    ))

    /** The group types in the order the user left them. */
    var groupOrder: List<String>
        get() = prefs.getString(GROUPS, null)?.split(',') ?: listOf(ContactGroupModel.TYPE_ALL, ContactGroupModel.TYPE_SCANNED)
        set(value) = prefs.edit().putString(GROUPS, value.joinToString(",")).apply()

    /**
     * A default argument keeps the current value. Both values are written, then a new State is
     * posted; setting value needs the main thread.
     */
    fun set(sort: ContactListSortType = state.value!!.sort, display: ContactListDisplayType = state.value!!.display) {
        prefs.edit().putString(SORT, sort.name).putString(DISPLAY, display.name).apply()
        state.value = State(sort, display)
    }

    private companion object {
        /**
         * Preference keys. GROUPS holds the group types joined by commas; when it is absent, the
         * order is all, then scanned.
         */
        const val SORT = "sort"
        const val DISPLAY = "display"
        const val GROUPS = "groups"
    }
}
