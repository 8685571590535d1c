/*
 * Checks rules the card screens keep, against the local server that ServerRule starts for each
 * test. Field validity is tested directly on FieldType. The other tests drive MainActivity and
 * CardEditActivity through the CardScreens helpers and ShadowDialog. Each of those signs a user
 * up, adds cards through CardRepository, launches the main screen and waits until its list shows
 * the expected names, and only then acts.
 */
package play.me.hihello.app.cards

import android.content.DialogInterface
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import play.me.hihello.app.R
import play.me.hihello.app.ServerRule
import play.me.hihello.app.data.repository.CardRepository
import play.me.hihello.app.helpers.ui.ContactGroupsItemBinder
import play.me.hihello.app.presentation.ui.field.FieldType
import play.me.hihello.app.welcome.click
import play.me.hihello.app.welcome.dialog
import play.me.hihello.app.welcome.idle
import play.me.hihello.app.welcome.message
import play.me.hihello.app.welcome.type

/** The rules the card jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class CardRulesTest {

    /**
     * The rule starts the server and Koin before each test and stops them after it, so each test
     * begins without accounts.
     */
    @get:Rule
    val server = ServerRule()

    @Test
    fun aFieldNeedsTextInItsForm() {
        // Each map gives one isValid answer per sample, in order: only the full international
        // number passes, while a two-digit string and plain words fail.
        assertEquals(listOf(true, false, false), listOf("+1 555 123 4567", "12", "call me").map(FieldType.PHONE::isValid))
        assertEquals(listOf(true, false), listOf("ada@example.com", "ada@").map(FieldType.EMAIL::isValid))
        // A profile address with nothing after /in/ is refused.
        assertEquals(listOf(true, false), listOf("https://www.linkedin.com/in/ada", "https://www.linkedin.com/in/").map(FieldType.LINKEDIN::isValid))
        // A single space is refused, so blank text does not count as a note.
        assertEquals(listOf(true, false), listOf("Hello", " ").map(FieldType.NOTE::isValid))
    }

    @Test
    fun aMoveTheServerRefusesPutsTheCardsBack() {
        server.signUp()
        val work = server.add(card("Work", 0))
        server.add(card("Home", 1))
        val main = server.main("Work", "Home")
        // Work is deleted behind the screen's back: the list still shows it, but the server no
        // longer has it.
        server.call { get<CardRepository>().deleteCard(work.id) }
        (main.findViewById<RecyclerView>(R.id.cardsRecyclerView)!!.adapter as ContactGroupsItemBinder.Movable).run {
            // Moving Work below Home and finishing the move makes a change the server refuses,
            // because one of the cards is gone.
            moveItem(0, 1)
            onMoveFinished()
        }
        // The list must fall back to Work, Home and an error dialog must be showing; until idles
        // the screens between checks.
        server.until { main.names == listOf("Work", "Home") && ShadowDialog.getLatestDialog().isShowing }
        // The dialog carries the app's shared error title.
        assertEquals(main.getString(R.string.error_dialog_title), ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.alertTitle)!!.text)
    }

    @Test
    fun aNewCardOnlySavesWhileAnUnchangedCardClosesWithoutSaving() {
        val uid = server.signUp().uid
        server.add(card("Work", 0))
        val main = server.main("Work")
        shadowOf(main).clickMenuItem(R.id.action_add_card)
        // A new card's toolbar offers save but no options item.
        val menu = server.editScreen(main).first.findViewById<Toolbar>(R.id.toolbar)!!.menu
        assertNotNull(menu.findItem(R.id.action_edit_save))
        assertNull(menu.findItem(R.id.action_edit_options))

        server.openCard(main, 0, "Work")
        shadowOf(main).clickMenuItem(R.id.action_edit_card)
        val (edit, _) = server.editScreen(main)
        // An existing card opened for editing also gets the options item.
        assertNotNull(edit.findViewById<Toolbar>(R.id.toolbar)!!.menu.findItem(R.id.action_edit_options))
        // updated_at is read from the server's copy before save and compared after it, so an
        // unchanged card must close without a write.
        val saved = server.cards(uid).single().updated_at
        shadowOf(edit).clickMenuItem(R.id.action_edit_save)
        assertTrue(edit.isFinishing)
        assertEquals(saved, server.cards(uid).single().updated_at)
    }

    @Test
    fun leavingAsksToDiscardOnlyAfterAChange() {
        server.signUp()
        server.add(card("Work", 0))
        val main = server.main("Work")
        server.openCard(main, 0, "Work")
        shadowOf(main).clickMenuItem(R.id.action_edit_card)
        val (unchanged, _, screen) = server.editScreen(main)
        // Dialogs shown so far are counted, so any dialog raised by backing out of the unchanged
        // card would raise the count.
        val dialogs = ShadowDialog.getShownDialogs().size
        unchanged.onBackPressed()
        assertTrue(unchanged.isFinishing)
        // The finished screen is taken through pause, stop and destroy before the count is
        // compared.
        screen.pause().stop().destroy()
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size)

        shadowOf(main).clickMenuItem(R.id.action_edit_card)
        val changed = server.editScreen(main).first
        // Typing a headline changes the card, so back must now keep the screen open and ask to
        // discard.
        changed.type(R.id.edtHeadline, "Engines")
        changed.onBackPressed()
        // idle lets the dialog appear before it is read.
        idle()
        assertFalse(changed.isFinishing)
        assertEquals(changed.getString(R.string.edit_discard_msg), dialog().message())
        // Confirming the discard finishes the screen.
        dialog().click(DialogInterface.BUTTON_POSITIVE)
        assertTrue(changed.isFinishing)
    }
}
