/*
 * Drives the contacts screens end to end through MainActivity and the ServerRule backend, with
 * most tests starting from three(). Contacts are made on the server by having other users exchange
 * their cards, then read back through rows(), which lists the header letters and names in list
 * order. Steps that cross screens pass intents on by hand: editScreen builds ContactEditActivity
 * from the intent that MainActivity started for a result, and receiveResult hands the edit's
 * result back so the main screen refreshes. Server state is checked through contacts(me),
 * myCards() and the backend's healing requests, alongside the views.
 */
package play.me.hihello.app.contacts

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.auth.FirebaseUser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu
import play.me.hihello.app.R
import play.me.hihello.app.ServerRule
import play.me.hihello.app.cards.page
import play.me.hihello.app.cards.until
import play.me.hihello.app.data.models.api.cardscanjob.CreateCardScanJobRequest
import play.me.hihello.app.data.repository.ScanRepository
import play.me.hihello.app.helpers.core.ColorMapper
import play.me.hihello.app.helpers.ui.ContactGroupsItemBinder
import play.me.hihello.app.presentation.ui.contacts.edit.ContactEditActivity
import play.me.hihello.app.presentation.ui.contacts.index.ContactListOptionsActivity
import play.me.hihello.app.presentation.ui.main.MainActivity
import play.me.hihello.app.presentation.ui.models.v2.CardModel
import play.me.hihello.app.presentation.ui.scan.camera.CardPickerBottomSheet
import play.me.hihello.app.welcome.click
import play.me.hihello.app.welcome.dialog
import play.me.hihello.app.welcome.idle
import play.me.hihello.app.welcome.launch
import play.me.hihello.app.welcome.type

/** Issue 6's jobs: the contacts list, groups, swipe, details, edit, delete and heal, list options. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1200dp")
class ContactsTest {

    @get:Rule
    val server = ServerRule()

    /**
     * Rows of the all-contacts list for three() under the default first-name sort; indexes 1, 2
     * and 4 are the three contacts that open() clicks.
     */
    private val ALL = arrayOf("A", "Ada Lovelace", "Alan Turing", "G", "Grace Hopper")

    /**
     * Signs up a user with the given cards, then has three other users give it their cards; the
     * list sorts them, so their creation order doesn't matter.
     */
    private fun three(vararg cards: String = arrayOf("Work")): FirebaseUser = server.user(*cards).also { me ->
        server.contact(me, "Grace", "Hopper") {
            // Only this contact gets a card color (3), a phone and an email; the swipe and details
            // tests read these back.
            it.copy(color = 3, phones = listOf(CardModel.Phone("+15550100", "", "cell")), emails = listOf(CardModel.Email("grace@example.com", "work")))
        }
        server.contact(me, "Ada", "Lovelace")
        // The company "Bletchley" is what the search test matches.
        server.contact(me, "Alan", "Turing") { it.copy(company = "Bletchley") }
    }

    /**
     * The row index counts header rows too; the wait ends once the details toolbar shows that
     * contact's name.
     */
    private fun MainActivity.open(row: Int, name: String) {
        findViewById<RecyclerView>(R.id.contactsRecyclerView).getChildAt(row).performClick()
        server.until { toolbarTitle == name }
    }

    @Test
    fun theListShowsContactsUnderLettersRefreshesAndSearchFiltersIt() {
        val me = three()
        val main = server.contactsList(*ALL)
        // Added after the list is showing, so it only appears once the pull refreshes the list,
        // under a new "B" header.
        server.contact(me, "Bea", "Stone")
        main.pull(R.id.swipeRefreshContacts)
        server.until { main.rows() == listOf("A", "Ada Lovelace", "Alan Turing", "B", "Bea Stone", "G", "Grace Hopper") }

        // Lower-case "bletch" matches only the company of the third contact.
        main.type(R.id.edtContactsSearch, "bletch")
        assertEquals(listOf("A", "Alan Turing"), main.rows())
        main.type(R.id.edtContactsSearch, "zzz")
        // A query that matches nothing shows the no-results view.
        assertTrue(main.findViewById<View>(R.id.contactsSearchNoResults).isShown)
        main.click(R.id.btnClearSearchContacts)
        assertEquals("", main.findViewById<EditText>(R.id.edtContactsSearch).text.toString())
        // Clearing the search brings back all seven rows and hides the clear button, both after
        // the list refills, so this waits.
        server.until { main.rows().size == 7 && !main.findViewById<View>(R.id.btnClearSearchContacts).isShown }
    }

    /**
     * Goes back from the list to the groups screen and reads the count of each of the two groups
     * in display order.
     */
    private fun MainActivity.counts(): List<String> {
        onBackPressed()
        server.until { findViewById<RecyclerView>(R.id.contactGroupsRecyclerView)?.childCount == 2 }
        return findViewById<RecyclerView>(R.id.contactGroupsRecyclerView).run {
            (0 until 2).map { getChildAt(it).findViewById<TextView>(R.id.txtContactGroupCount).text.toString() }
        }
    }

    @Test
    fun groupsCountTheirContactsOpenTheirListAndKeepTheirOrder() {
        three()
        // The scan job on my first card shows in the list as a nameless row under "#" and is
        // counted in both groups.
        server.call { get<ScanRepository>().createJob(CreateCardScanJobRequest(server.myCards()[0].id, "http://127.0.0.1/scan.jpg")) }
        val main = server.contactsList("#", "", "A", "Ada Lovelace", "Alan Turing", "G", "Grace Hopper")
        // The all group counts four: the three contacts plus the nameless scan row; the second
        // group counts one.
        assertEquals(listOf("4", "1"), main.counts())
        (main.findViewById<RecyclerView>(R.id.contactGroupsRecyclerView).adapter as ContactGroupsItemBinder.Movable).run { moveItem(1, 0); onMoveFinished() }
        assertEquals(listOf("1", "4"), server.contactsList("#", "").counts())
    }

    @Test
    fun aContactOpensInTheSwipeScreenWhoseTitleTintAndMenuFollowThePage() {
        three()
        val main = server.contactsList(*ALL)
        // Opens the contact at row 2; the details menu carries the heal action.
        main.open(2, "Alan Turing")
        assertNotNull(main.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).menu.findItem(R.id.action_heal_contact))
        // Pager pages follow list order without headers, so page 2 is the contact listed last, and
        // the title follows it.
        main.findViewById<ViewPager>(R.id.cardSwipeViewPager).currentItem = 2
        server.until { main.toolbarTitle == "Grace Hopper" }
        // The share button's tint follows the shown page's card color, 3, mapped through
        // ColorMapper.
        assertEquals(ContextCompat.getColor(main, ColorMapper.colorRes(3)),
            main.findViewById<FloatingActionButton>(R.id.btnCardShare).backgroundTintList!!.defaultColor)
    }

    @Test
    fun detailsShowTheFieldsWithTheirActionsAndChangeTheCardGiven() {
        // Two cards, so the picker has a second card to choose.
        val me = three("Work", "Home")
        val main = server.contactsList(*ALL)
        main.open(4, "Grace Hopper")
        // Two field rows: the phone first, then the email.
        server.until { main.page.findViewById<LinearLayout>(R.id.cardFieldsContainer).childCount == 2 }
        val rows = main.page.findViewById<LinearLayout>(R.id.cardFieldsContainer)
        rows.getChildAt(0).performClick()
        // Clicking the phone row dials it with a tel: URI.
        assertEquals(Intent.ACTION_DIAL to "tel:+15550100", shadowOf(main).nextStartedActivity.let { it.action to it.dataString })
        rows.getChildAt(1).performClick()
        assertEquals("mailto:grace@example.com", shadowOf(main).nextStartedActivity.dataString)

        main.page.findViewById<View>(R.id.txtIdentityCard).performClick()
        lateinit var sheet: CardPickerBottomSheet
        // pickerIn stays null until the sheet is attached, and until retries it.
        server.until { pickerIn(main)?.also { sheet = it } != null }
        val home = server.myCards()[1]
        // Picks the Home card through the sheet's selection callback, as a tap would.
        sheet.onCardSelected!!(home)
        server.until { main.page.findViewById<View>(R.id.txtIdentityCard).findViewById<TextView>(R.id.txtCardSubFieldName).text.contains("Home") }
        // The server stores the chosen card as the contact's associated identity.
        assertEquals(home.id, server.contacts(me).first { it.merged_details.name?.given == "Grace" }.associated_identity_id)
    }

    /**
     * Walks from the nav host through its primary fragment to each page's child fragments and
     * returns the first picker sheet, or null if none is shown yet.
     */
    private fun pickerIn(main: MainActivity) = main.supportFragmentManager.findFragmentById(R.id.mainNavHostFragment)!!.childFragmentManager
        .primaryNavigationFragment!!.childFragmentManager.fragments.firstNotNullOfOrNull { page ->
            page.childFragmentManager.fragments.firstOrNull { it is CardPickerBottomSheet } as CardPickerBottomSheet?
        }

    /**
     * Takes the intent that the edit menu started for a result, builds the edit screen from it and
     * returns that intent too, so its result can be fed back to main.
     */
    private fun editScreen(main: MainActivity): Pair<ContactEditActivity, Intent> {
        shadowOf(main).clickMenuItem(R.id.action_edit_contact)
        val request = shadowOf(main).nextStartedActivityForResult.intent
        return Robolectric.buildActivity(ContactEditActivity::class.java, request).setup().get().also { idle() } to request
    }

    @Test
    fun editSavesOrDeletesOnTheServerAndTheMainScreenFollows() {
        val me = three()
        val main = server.contactsList(*ALL)
        main.open(1, "Ada Lovelace")
        val (edit, request) = editScreen(main)
        edit.type(R.id.edtFirstName, "Augusta")
        edit.click(R.id.btnAddField)
        // The field-type list appears later; the call is null until a first row exists, and
        // performClick returns true only when that row's click listener ran.
        server.until { edit.findViewById<RecyclerView>(R.id.fieldTypeRecyclerView)?.getChildAt(0)?.performClick() == true }
        server.until { edit.findViewById<View>(R.id.btnFieldAdd) != null }
        edit.type(R.id.txtFieldEditText, "+1 555 010 0199")
        edit.click(R.id.btnFieldAdd)
        server.until { edit.findViewById<LinearLayout>(R.id.contactEditFieldsContainer)?.childCount == 1 }
        shadowOf(edit).clickMenuItem(R.id.action_edit_save)
        server.until { edit.isFinishing }
        server.contacts(me).first { it.merged_details.name?.family == "Lovelace" }.merged_details.run {
            // The typed "+1 555 010 0199" must come back as "+15550100199"; filter drops any
            // spaces in the stored number before comparing.
            assertEquals("Augusta" to "+15550100199", name?.given to phones.single().e164.filter { it != ' ' })
        }
        // Hands the edit screen's result back to main as the system would; main then refreshes the
        // details page and its title.
        shadowOf(main).receiveResult(request, shadowOf(edit).resultCode, shadowOf(edit).resultIntent)
        server.until { main.page.findViewById<TextView>(R.id.txtDisplayName).text == "Augusta Lovelace" }
        assertEquals("Augusta Lovelace", main.toolbarTitle)

        val (delete, again) = editScreen(main)
        shadowOf(delete).clickMenuItem(R.id.action_edit_options)
        // The first item of the options popup is delete; its listener is called directly.
        ShadowPopupMenu.getLatestPopupMenu().let { shadowOf(it).onMenuItemClickListener.onMenuItemClick(it.menu.getItem(0)) }
        idle()
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        server.until { delete.isFinishing }
        // Three contacts become two.
        assertEquals(2, server.contacts(me).size)
        shadowOf(main).receiveResult(again, shadowOf(delete).resultCode, shadowOf(delete).resultIntent)
        // The deleted row is gone and the A header stays for the remaining A name.
        server.until { main.rows() == listOf("A", "Alan Turing", "G", "Grace Hopper") }
    }

    @Test
    fun theDetailsMenuDeletesOrHealsTheContact() {
        val me = three()
        val main = server.contactsList(*ALL)
        main.open(4, "Grace Hopper")
        shadowOf(main).clickMenuItem(R.id.action_heal_contact)
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Confirming heal records one healing request on the account.
        server.until { server.backend.account(me.uid)!!.healingRequests.size == 1 }

        shadowOf(main).clickMenuItem(R.id.action_delete_contact)
        idle()
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Deleting from the details menu removes the contact and its now-empty G header.
        server.until { main.rows() == listOf("A", "Ada Lovelace", "Alan Turing") }
        assertEquals(2, server.contacts(me).size)
    }

    @Test
    fun listOptionsAreKeptAndTheListFollowsThem() {
        three()
        val main = server.contactsList(*ALL)
        shadowOf(main).clickMenuItem(R.id.action_contact_list_options)
        // The options screen gets the intent that main started for a result.
        val options = launch(ContactListOptionsActivity::class.java, shadowOf(main).nextStartedActivityForResult.intent)
        options.click(R.id.btnSortAlphaLast)
        options.click(R.id.btnDisplayGrid)
        options.onBackPressed()
        // Back returns to the list, now sorted by family name under H, L and T.
        server.until { main.rows() == listOf("H", "Grace Hopper", "L", "Ada Lovelace", "T", "Alan Turing") }
        assertTrue(main.findViewById<RecyclerView>(R.id.contactsRecyclerView).layoutManager is GridLayoutManager)

        // Launched again without main's intent, the screen still shows both choices checked, so
        // the options are stored rather than just passed back.
        val again = launch(ContactListOptionsActivity::class.java)
        assertTrue(again.findViewById<android.widget.RadioButton>(R.id.btnSortAlphaLast).isChecked)
        assertTrue(again.findViewById<android.widget.RadioButton>(R.id.btnDisplayGrid).isChecked)
    }
}
