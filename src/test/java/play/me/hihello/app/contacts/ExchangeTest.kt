/*
 * Covers exchange requests and links through MainActivity, the exchange details screen and the
 * invalid-link screen, on the ServerRule backend. Other users are signed up to send requests or
 * make links, and each helper signs back in as the test's own user afterwards. Screens that main
 * starts are taken from server.nextScreen and launched by hand through exchangeScreen, which first
 * checks that the intent targets the exchange details screen. Outcomes are read back from the
 * backend: request statuses, the contacts on the account and the card each one is tied to.
 */
package play.me.hihello.app.contacts

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import play.me.hihello.app.R
import play.me.hihello.app.ServerRule
import play.me.hihello.app.cards.add
import play.me.hihello.app.cards.card
import play.me.hihello.app.cards.until
import play.me.hihello.app.data.models.ShareStatus
import play.me.hihello.app.presentation.ui.adapters.ContactQueueAdapter
import play.me.hihello.app.presentation.ui.exchange.contact.ExchangeCardDetailsActivity
import play.me.hihello.app.presentation.ui.exchange.invalid.InvalidLinkActivity
import play.me.hihello.app.presentation.ui.main.MainActivity
import play.me.hihello.app.presentation.ui.main.MainViewModel
import play.me.hihello.app.presentation.ui.models.v2.CardModel
import play.me.hihello.app.presentation.ui.scan.camera.CardPickerBottomSheet
import play.me.hihello.app.welcome.click
import play.me.hihello.app.welcome.idle
import play.me.hihello.app.welcome.launch
import play.me.hihello.app.welcome.nextScreen

/** Issue 7's jobs: the exchange queue and its badge, exchange links, invalid links, a contact named by an intent. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1200dp")
class ExchangeTest {

    @get:Rule
    val server = ServerRule()

    private fun exchangeScreen(intent: Intent): ExchangeCardDetailsActivity {
        assertEquals(ExchangeCardDetailsActivity::class.java.name, intent.component?.className)
        // The screen has finished loading once the display name shows and the connect button is
        // enabled.
        return launch(ExchangeCardDetailsActivity::class.java, intent).also { server.until { it.findViewById<TextView>(R.id.txtDisplayName)?.isShown == true && it.findViewById<View>(R.id.btnConnect)!!.isEnabled } }
    }

    @Test
    fun theQueueShowsRequestsWithABadgeAndUndoesOrIgnoresASwipeAndOpensARequest() {
        val me = server.user()
        // Each request() signs up another user who gives a card through my first card's link.
        server.request(me, "Bob")
        server.request(me, "Cat")
        val main = server.contactsList()
        // Both requests arrive with the load, and the badge then reads "2".
        server.until { main.queueAction?.findViewById<TextView>(R.id.txtContactQueueBadge)?.text == "2" }
        assertTrue(main.queueAction!!.findViewById<View>(R.id.txtContactQueueBadge).isShown)
        main.queueAction!!.performClick()
        server.until { main.rows(R.id.contactQueueRecyclerView, R.id.txtQueueName) == listOf("Bob", "Cat") }

        val queue = main.findViewById<RecyclerView>(R.id.contactQueueRecyclerView)
        // Calls the adapter's swipe callback directly with a left swipe, as ItemTouchHelper would,
        // then lets the looper run.
        fun swipe(row: Int) = ContactQueueAdapter.SwipeCallback(queue.adapter as ContactQueueAdapter, ColorDrawable())
            .onSwiped(queue.findViewHolderForAdapterPosition(row)!!, ItemTouchHelper.LEFT).also { idle() }
        swipe(0)
        // The snackbar's undo action puts the swiped row back.
        main.click(com.google.android.material.R.id.snackbar_action)
        // Advances the main looper's clock by five seconds, so anything posted with a delay runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals(listOf("Bob", "Cat"), main.rows(R.id.contactQueueRecyclerView, R.id.txtQueueName))
        swipe(1)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        // Only the second request, swiped without undo, is ignored on the server; the first stays
        // pending.
        server.until { server.backend.requests.map { it.status } == listOf(ShareStatus.PENDING, ShareStatus.IGNORED) }

        queue.getChildAt(0).performClick()
        // Tapping the remaining first row starts the exchange screen for that request.
        val open = exchangeScreen(server.nextScreen(main))
        open.click(R.id.btnConnect)
        server.until { server.backend.requests[0].status == ShareStatus.EXCHANGED }
        // Connecting exchanges the request, and its sender becomes my only contact.
        assertEquals(listOf("Bob"), server.contacts(me).map { it.merged_details.name?.given })
    }

    @Test
    fun aLinkOpensTheCardToExchangeWhichConnectShowsAsTheNewContact() {
        // Two cards, so a different card can be picked for the exchange.
        val me = server.user("Work", "Home")
        server.signUp()
        val theirs = server.add(card("Dee's", 0).copy(usersName = CardModel.UsersName(given = "Dee", family = "Stone")))
        val url = server.link(theirs).share_url
        server.signIn(me)
        // The share link comes in as a VIEW intent, which main hands on to the exchange screen.
        val main = launch(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        val exchange = exchangeScreen(server.nextScreen(main))
        // The exchange offers my first card, "Work", by default.
        assertEquals("Give Dee Stone your Work card", exchange.findViewById<TextView>(R.id.txtExchangeCard).text.toString())

        exchange.click(R.id.txtExchangeDifferentCard)
        server.until { exchange.supportFragmentManager.fragments.any { it is CardPickerBottomSheet } }
        (exchange.supportFragmentManager.fragments.first { it is CardPickerBottomSheet } as CardPickerBottomSheet).onCardSelected!!(server.myCards()[1])
        // The offered card follows the pick.
        assertEquals("Give Dee Stone your Home card", exchange.findViewById<TextView>(R.id.txtExchangeCard).text.toString())
        exchange.click(R.id.btnConnect)
        // Both the result and the hidden connect view are needed before the server is read.
        server.until { exchange.viewModel.exchangeResult.value != null && !exchange.findViewById<View>(R.id.exchangeConnectContainer).isShown }
        val contact = server.contacts(me).single()
        // The new contact is tied to the picked Home card, not the default.
        assertEquals(server.myCards()[1].id, contact.associated_identity_id)
        assertTrue(exchange.findViewById<View>(R.id.txtIdentityCard).isShown)
    }

    @Test
    fun anUnknownOrMalformedLinkOpensTheInvalidLinkScreen() {
        server.user()
        // One link names an unknown public id and secret; the other has no public_id at all; both
        // lead to the invalid-link screen.
        for (link in listOf("${server.backend.baseUrl}share?public_id=nobody&secret=nothing", "${server.backend.baseUrl}share?secret=x")) {
            val main = launch(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link)))
            assertEquals(InvalidLinkActivity::class.java.name, server.nextScreen(main).component?.className)
        }
        // Launched directly, the invalid-link screen shows its message.
        assertTrue(launch(InvalidLinkActivity::class.java).findViewById<View>(R.id.txtInvalidLink).isShown)
    }

    @Test
    fun anIntentNamingAContactShowsIt() {
        val me = server.user()
        val contact = server.contact(me, "Eve", "Moss")
        // A contact id in the intent extra makes main open that contact's details.
        val main = launch(MainActivity::class.java, Intent().putExtra(MainViewModel.EXTRA_CONTACT_ID, contact.id))
        server.until { main.toolbarTitle == "Eve Moss" }
    }
}
