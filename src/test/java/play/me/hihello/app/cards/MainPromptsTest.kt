/*
 * Checks the main screen's prompts, each against the local server that ServerRule starts. A like
 * prompt appears after a shared card ends in a contact. Its answers lead to the store page or to a
 * feedback screen. An update offered by a FakeAppUpdateManager declared into Koin ends in a
 * restart snackbar. The location prompt returns on each launch until it gets an answer. Started
 * activities are drained from the shadow application with started(), and dialogs are read through
 * ShadowDialog after idle or until.
 */
package play.me.hihello.app.cards

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.widget.TextView
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import play.me.hihello.app.R
import play.me.hihello.app.ServerRule
import play.me.hihello.app.data.models.FirebaseSuccess
import play.me.hihello.app.data.models.SupportType
import play.me.hihello.app.data.repository.ExchangeRepository
import play.me.hihello.app.presentation.ui.main.MainActivity
import play.me.hihello.app.presentation.ui.share.identity.ShareActivity
import play.me.hihello.app.welcome.click
import play.me.hihello.app.welcome.dialog
import play.me.hihello.app.welcome.idle
import play.me.hihello.app.welcome.launch

/** The main screen's prompts: like / feedback, app update, location. */
@RunWith(RobolectricTestRunner::class)
class MainPromptsTest {

    /**
     * The rule starts the server and Koin before each test and stops them after it.
     */
    @get:Rule
    val server = ServerRule()

    /**
     * The Application supplies strings, shared preferences and the shadow that records started
     * activities.
     */
    private val app = RuntimeEnvironment.getApplication()

    /**
     * nextStartedActivity removes one recorded activity per call, and generateSequence stops at
     * the first null, so this drains all of them since the last read.
     */
    private fun started() = generateSequence { shadowOf(app).nextStartedActivity }.toList()

    /** Shares the first card of [main]'s list; the share screen answers with the contact [id]. */
    private fun share(main: MainActivity, id: String) {
        // Item 2 of the long-click dialog is Share, and a VIEW_CONTACT result carrying [id] is
        // faked back; the helper returns once the like dialog's title is showing.
        main.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.cardsRecyclerView)!!.getChildAt(0).performLongClick()
        idle()
        dialog().listView.performItemClick(null, 2, 2)
        val request = shadowOf(main).nextStartedActivityForResult
        assertEquals(ShareActivity::class.java.name, request.intent.component!!.className)
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, Intent()
            .putExtra("extra:card_share_result", ShareActivity.ShareResult.VIEW_CONTACT).putExtra("extra:contact_id_result", id))
        server.until { (ShadowDialog.getLatestDialog() as? androidx.appcompat.app.AlertDialog)?.findViewById<TextView>(R.id.alertTitle)?.text ==
            app.getString(R.string.liking_hihello_dialog_title) }
    }

    @Test
    fun aCardExchangedBringsTheLikePromptOnceWhoseThumbsLeadToAReviewOrFeedback() {
        // Bob makes a card and a share token for it; signing Ada up then makes her the user for
        // the later calls.
        server.signUp("bob@example.com")
        val bob = server.add(card("Bob", 0))
        val token = (server.call { get<ExchangeRepository>().getShareToken(bob.id) } as FirebaseSuccess).value
        server.signUp("ada@example.com")
        val work = server.add(card("Work", 0))
        // Ada exchanges her Work card for Bob's with the token's secret, which gives her a contact
        // whose id the share result carries.
        val contact = (server.call { get<ExchangeRepository>().exchange(bob.publicId, token.secret, work.id) } as FirebaseSuccess).value
        val main = server.main("Work")

        share(main, contact.id)
        // Two positive answers in a row must lead to the store page address being started.
        dialog().click(DialogInterface.BUTTON_POSITIVE)
        dialog().click(DialogInterface.BUTTON_POSITIVE)
        assertTrue(started().any { it.dataString == app.getString(R.string.store_page_url) })

        // Clearing the "main" preferences lets the like prompt come back for the second share.
        app.getSharedPreferences("main", 0).edit().clear().apply()
        // Viewing the contact left ContactSwipeFragment on screen, and back returns to the card
        // list.
        server.until { main.screen.javaClass.simpleName == "ContactSwipeFragment" }
        main.onBackPressed()
        server.until { main.names == listOf("Work") }
        share(main, contact.id)
        // A negative answer must start a support screen marked FEEDBACK.
        dialog().click(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(SupportType.FEEDBACK.ordinal, started().single { it.hasExtra("Extra:SupportType") }.getIntExtra("Extra:SupportType", -1))
    }

    @Test
    fun aDownloadedUpdateOffersARestart() {
        server.signUp()
        // The fake offers an update with version code 2, and declaring it in Koin hands it to
        // MainActivity.
        val updates = FakeAppUpdateManager(app).apply { setUpdateAvailable(2) }
        GlobalContext.get().declare<AppUpdateManager>(updates)
        val main = launch(MainActivity::class.java)
        // Once the confirmation is showing, the fake is driven through acceptance, download start
        // and download completion.
        server.until { updates.isConfirmationDialogVisible }
        updates.userAcceptsUpdate()
        updates.downloadStarts()
        updates.downloadCompletes()
        server.until { main.findViewById<TextView>(R.id.snackbar_text)?.text == app.getString(R.string.app_update_downloaded) }
        // The snackbar's action must bring up the install splash.
        main.click(R.id.snackbar_action)
        assertTrue(updates.isInstallSplashScreenVisible)
    }

    @Test
    fun theLocationPromptIsAskedUntilAnswered() {
        server.signUp()
        // On the first launch, closing the location prompt with btnClose is not an answer, so the
        // second launch shows it again.
        launch(MainActivity::class.java)
        idle()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnClose)!!.performClick()
        val main = launch(MainActivity::class.java)
        idle()
        // Turning location on asks for fine location only, and the request is denied.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnTurnOnLocation)!!.performClick()
        val request = shadowOf(main).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), request.requestedPermissions.toList())
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))

        // After a denial, a third launch must show no new dialog.
        val shown = ShadowDialog.getShownDialogs().size
        launch(MainActivity::class.java)
        idle()
        assertEquals(shown, ShadowDialog.getShownDialogs().size)
    }
}
