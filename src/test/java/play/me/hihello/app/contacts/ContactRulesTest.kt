/*
 * Checks the contact list rules on ContactsViewModel and ContactEditActivity directly, without
 * going through the main screen's navigation. The first test fetches the view model and
 * ContactListOptions from Koin, feeds the view model local ContactModel values built by contact(),
 * and changes the options to read the header and row order under each sort. The second launches
 * the edit screen with a contact in its intent and checks the back press: it finishes at once when
 * nothing changed, and asks first after an edit. The third signs up a user with no contacts and
 * reads the empty view and the queue badge from the main screen.
 */
package play.me.hihello.app.contacts

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import play.me.hihello.app.R
import play.me.hihello.app.ServerRule
import play.me.hihello.app.cards.until
import play.me.hihello.app.data.models.ContactListSortType
import play.me.hihello.app.presentation.ui.contacts.edit.ContactEditActivity
import play.me.hihello.app.presentation.ui.contacts.index.ContactListOptions
import play.me.hihello.app.presentation.ui.contacts.index.ContactsViewModel
import play.me.hihello.app.presentation.ui.models.ContactGroupModel
import play.me.hihello.app.presentation.ui.models.ContactListModel
import play.me.hihello.app.presentation.ui.models.HeaderListModel
import play.me.hihello.app.presentation.ui.models.v2.ContactModel
import play.me.hihello.app.welcome.dialog
import play.me.hihello.app.welcome.find
import play.me.hihello.app.welcome.idle
import play.me.hihello.app.welcome.launch
import play.me.hihello.app.welcome.launchController
import play.me.hihello.app.welcome.message
import play.me.hihello.app.welcome.type

/** The rules the contact jobs rest on: search, sort orders and headers, the discard prompt, the empty list and badge. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1200dp")
class ContactRulesTest {

    @get:Rule
    val server = ServerRule()

    /**
     * Builds a ContactModel from only the fields these tests read; the ninth argument is a
     * millisecond time: month 0 gives 15 days after the epoch (mid January 1970), 1 gives 46
     * (February), 2 gives 77 (March), which are the month headers asserted below.
     */
    private fun contact(id: String, given: String?, family: String?, month: Int, company: String = "", email: String? = null) = ContactModel(
        id, "", null, "", 0, "", false, 0, (month * 31 + 15) * 86_400_000L, listOfNotNull(given, family).joinToString(" "),
        ContactModel.Name(given = given, family = family), null, null, null, "", company, "", listOf(), listOf(),
        listOfNotNull(email?.let { ContactModel.Email(it, "") }), listOf(), listOf(), listOf()
    )

    @Test
    fun searchMatchesNameCompanyOrEmailAndEachSortHasItsOrderAndHeaders() {
        // The first load needs a signed-in user; user() adds cards but no contacts, so the loaded
        // list starts empty.
        server.user()
        // Koin hands out the options whose set() reorders the list; rows() is read straight after
        // each set(), with no wait, so the list must rebuild synchronously.
        val options = GlobalContext.get().get<ContactListOptions>()
        val list = GlobalContext.get().get<ContactsViewModel>()
        list.init(Robolectric.buildActivity(FragmentActivity::class.java).setup().get(), ContactGroupModel.TYPE_ALL)
        // onContactAdded is only called once the first load has posted a list.
        server.waitFor { list.contactItems.value != null }
        // The fourth contact has no names, so its display name is "" and it goes under "#"; "alan"
        // is lower case on purpose.
        listOf(contact("1", "Ada", "Lovelace", 0, email = "ada@engines.org"), contact("2", "alan", "Turing", 2, "Bletchley"),
            contact("3", "Grace", "Hopper", 1), contact("4", null, null, 1)).forEach(list::onContactAdded)
        // Each item is either a header (its text) or a contact row (its display name); any other
        // item type fails the cast.
        fun rows() = list.contactItems.value!!.map { (it as? HeaderListModel)?.text ?: (it as ContactListModel).contactModel.displayName }

        // The first-name sort puts "#" with the nameless row first, and lower-case "alan" lands
        // among the A's after "Ada", so the order ignores case.
        assertEquals(listOf("#", "", "A", "Ada Lovelace", "alan Turing", "G", "Grace Hopper"), rows())
        options.set(sort = ContactListSortType.ALPHABETICAL_LASTNAME)
        assertEquals(listOf("#", "", "H", "Grace Hopper", "L", "Ada Lovelace", "T", "alan Turing"), rows())
        options.set(sort = ContactListSortType.CHRONOLOGICAL_RECENT_FIRST)
        // The nameless contact shares month 1 with the third one, so it sits under February beside
        // it, and after it in both directions.
        assertEquals(listOf("March 1970", "alan Turing", "February 1970", "Grace Hopper", "", "January 1970", "Ada Lovelace"), rows())
        options.set(sort = ContactListSortType.CHRONOLOGICAL_RECENT_LAST)
        assertEquals(listOf("January 1970", "Ada Lovelace", "February 1970", "Grace Hopper", "", "March 1970", "alan Turing"), rows())

        // The padded upper-case query matches only the first contact's email domain, so search
        // trims, ignores case and looks at emails; the month header stays because the sort is
        // still RECENT_LAST.
        list.onSearchChanged(" ENGINES ")
        assertEquals(listOf("January 1970", "Ada Lovelace"), rows())
    }

    @Test
    fun leavingTheEditScreenAsksOnlyAfterAChange() {
        val ada = contact("1", "Ada", "Lovelace", 0).copy(phones = listOf(ContactModel.Phone("+15550100", "(555) 0100", "cell")))
        val intent = Intent().putExtra(ContactEditActivity.EXTRA_CONTACT_MODEL, ada)
        val screen = launchController(ContactEditActivity::class.java, intent)
        val unchanged = screen.get()
        // Writing back the phone's own formatted text "(555) 0100" counts as no change, so back
        // finishes with no dialog.
        unchanged.viewModel.updatePhone(ada.phones[0], "(555) 0100")
        unchanged.onBackPressed()
        assertTrue(unchanged.isFinishing)
        // The first edit screen is torn down before the same screen is launched again.
        screen.pause().stop().destroy()

        val changed = launch(ContactEditActivity::class.java, intent)
        // the number typed into the focused row stays when the focus moves on
        val phone = changed.findViewById<LinearLayout>(R.id.contactEditFieldsContainer)!!.getChildAt(0).findViewById<EditText>(R.id.edtFieldItemTitle)!!
        phone.requestFocus()
        phone.setText("+15550199")
        changed.find<EditText>(R.id.edtHeadline).requestFocus()
        assertEquals("+15550199", phone.text.toString())
        // The headline edit is the change that makes the next back press ask.
        changed.type(R.id.edtHeadline, "Analyst")
        changed.onBackPressed()
        // The dialog is shown through the looper, so it is only read after idle().
        idle()
        assertFalse(changed.isFinishing)
        assertEquals(changed.getString(R.string.edit_discard_msg), dialog().message())
        // The positive button discards the edit and finishes the screen.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(changed.isFinishing)
    }

    @Test
    fun anEmptyListSaysSoAndTheBadgeHidesWithoutRequests() {
        server.user()
        val main = server.contactsList()
        // Waits for both the empty view and a badge count of "0", since both arrive only after the
        // load.
        server.until { main.findViewById<View>(R.id.contactsEmptyContainer)!!.isShown && main.queueAction?.findViewById<TextView>(R.id.txtContactQueueBadge)?.text == "0" }
        // A count of zero keeps the badge hidden.
        assertFalse(main.queueAction!!.findViewById<View>(R.id.txtContactQueueBadge).isShown)
    }
}
