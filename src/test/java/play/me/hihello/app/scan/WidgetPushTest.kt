/*
 * Robolectric tests for the home-screen widget and the Firebase messaging service, checked against
 * the backend that ServerRule provides. The widgets helper adds widgets through the shadow
 * AppWidgetManager and waits until each one has filled its last expected card slot. The tests then
 * check card names, colours, hidden slots, and the share screen a tap opens. The messaging tests
 * pass a RemoteMessage or a new-token intent straight into a built
 * HiHelloFirebaseMessagingService. They then check the posted notification and where it leads, or
 * the token recorded on the account.
 */
package play.me.hihello.app.scan

import android.app.Notification
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.navigation.Navigation
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import play.me.hihello.app.R
import play.me.hihello.app.ServerRule
import play.me.hihello.app.data.models.FirebaseSuccess
import play.me.hihello.app.data.models.api.cardscanjob.CreateCardScanJobRequest
import play.me.hihello.app.data.provider.WidgetProvider
import play.me.hihello.app.data.repository.ScanRepository
import play.me.hihello.app.data.service.HiHelloFirebaseMessagingService
import play.me.hihello.app.helpers.core.ColorMapper
import play.me.hihello.app.presentation.ui.main.MainActivity
import play.me.hihello.app.presentation.ui.models.v2.CardModel
import play.me.hihello.app.presentation.ui.share.identity.ShareActivity
import play.me.hihello.app.welcome.launch

@RunWith(RobolectricTestRunner::class)
class WidgetPushTest {

    @get:Rule
    val server = ServerRule()

    private val app = RuntimeEnvironment.getApplication()

    /** Adds [count] widgets and waits until each shows the account's cards: their four slots. */
    private fun widgets(count: Int, cards: Int): List<List<TextView>> {
        val manager = shadowOf(AppWidgetManager.getInstance(app))
        // Each widget is made from the WidgetProvider class with the widget layout.
        val ids = manager.createWidgets(WidgetProvider::class.java, R.layout.widget_layout, count)
        // The lambda reads the views again on every call, so each poll sees the widgets' current
        // views and not a copy taken earlier.
        val slots = { ids.map { id -> listOf(R.id.card_1, R.id.card_2, R.id.card_3, R.id.card_4).map { manager.getViewFor(id).findViewById<TextView>(it)!! } } }
        // Waits on the last slot that should hold a card. With 5 cards minOf gives 4, so index 3;
        // with 2 cards it is index 1.
        server.until { slots().all { it[minOf(cards, 4) - 1].text.isNotEmpty() } }
        return slots()
    }

    @Test
    fun everyWidgetShowsTheFirstFourCardsInTheirColoursAndATapSharesOne() {
        // Five cards are made, but there are only four slots, so the fifth must not appear.
        val (_, cards) = server.account("Engines Ltd", "Side Project", "Band", "Club", "Fifth")
        val widgets = widgets(2, 5)
        for (slots in widgets) {
            assertEquals(cards.take(4).map { it.identityName }, slots.map { it.text.toString() })
            // account gives the second card colour 1 (i + 1 with i = 0), and the second slot's
            // background must be that colour as mapped by ColorMapper.
            assertEquals(app.getColor(ColorMapper.colorRes(cards[1].color)), (slots[1].background as ColorDrawable).color)
        }
        widgets[0][1].performClick()
        val share = shadowOf(app).nextStartedActivity
        assertEquals(ShareActivity::class.java.name, share.component?.className)
        assertEquals("widget", share.getStringExtra("ExtraFrom"))
        // The tapped slot passes its whole card as a parcelable, and the extra named ExtraFrom
        // marks the widget as the source.
        assertEquals(cards[1].id, share.getParcelableExtra<CardModel>("extra:card_model")?.id)
    }

    @Test
    fun slotsWithoutACardAreHidden() {
        server.account("Engines Ltd", "Side Project")
        val slots = widgets(1, 2)[0]
        // With two cards, slots three and four are INVISIBLE rather than GONE.
        server.until { slots.map { it.visibility } == listOf(View.VISIBLE, View.VISIBLE, View.INVISIBLE, View.INVISIBLE) }
    }

    @Test
    fun aMessageShowsANotificationInTheDefaultChannelThatOpensItsContact() {
        val (_, cards) = server.account("Engines Ltd")
        // The job creates a contact, whose id the message then names.
        val job = (server.call { get<ScanRepository>().createJob(CreateCardScanJobRequest(cards[0].id, "x")) } as FirebaseSuccess).value
        val service = Robolectric.buildService(HiHelloFirebaseMessagingService::class.java).create().get()
        // The gcm.n. keys make up the notification part of the message, which supplies the title
        // and body; contactId and category are plain data.
        service.onMessageReceived(RemoteMessage(bundleOf(
            "contactId" to job.contact_id, "category" to "scan", "gcm.n.e" to "1", "gcm.n.title" to "Card ready", "gcm.n.body" to "The card you scanned is in your contacts"
        )))

        val notifications = app.getSystemService(NotificationManager::class.java)!!
        val notification = shadowOf(notifications).allNotifications.single()
        // The notification's channel must exist on the manager and have the id taken from the
        // string resource.
        assertEquals(notifications.getNotificationChannel(notification.channelId).id, app.getString(R.string.card_scan_transcription_notification_channel_id))
        assertEquals("Card ready", notification.extras.getString(Notification.EXTRA_TITLE))
        // Android 12 on refuses a pending intent that doesn't say whether it is mutable
        assertTrue(shadowOf(notification.contentIntent).isImmutable)
        // savedIntent is the intent inside the pending intent, which is opened here by hand.
        val open = shadowOf(notification.contentIntent).savedIntent
        assertEquals("scan", open.getStringExtra("category"))
        val main = launch(MainActivity::class.java, open)
        // Opening MainActivity with that intent must navigate to the contact screen.
        server.until { Navigation.findNavController(main, R.id.mainNavHostFragment).currentDestination?.id == R.id.contactSwipeFragment }
    }

    @Test
    fun aNewTokenIsRegisteredForTheSignedInUser() {
        val (account) = server.account("Engines Ltd")
        // handleIntent with the NEW_TOKEN action and a token extra reaches the service's new-token
        // handling.
        Robolectric.buildService(HiHelloFirebaseMessagingService::class.java).create().get()
            .handleIntent(Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "token-1"))
        // Exactly one token, the one given, must be stored for the signed-in account.
        server.until { account.messagingTokens.map { it.token } == listOf("token-1") }
    }
}
