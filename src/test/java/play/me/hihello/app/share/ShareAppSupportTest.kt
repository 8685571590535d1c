/*
 * Robolectric tests for the share-the-app sheet and the feedback screen, run against the backend
 * that ServerRule provides. The first test onboards a user and opens ShareHiHelloActivity, then
 * follows the review, feedback and share-app actions. It completes the system chooser's callback
 * by sending the broadcast pending intent to ShareReceiver and checks the one event logged under
 * the EventTracker tag. The second test opens SupportActivity for feedback, checks that an empty
 * message is refused, then sends one and checks what the backend stored.
 */
package play.me.hihello.app.share

import android.app.PendingIntent
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import play.me.hihello.app.R
import play.me.hihello.app.ServerRule
import play.me.hihello.app.data.models.FirebaseSuccess
import play.me.hihello.app.data.models.SupportType
import play.me.hihello.app.data.models.api.account.OnboardingRequestModel
import play.me.hihello.app.data.repository.AccountRepository
import play.me.hihello.app.presentation.custom.ShareReceiver
import play.me.hihello.app.presentation.ui.share.app.ShareHiHelloActivity
import play.me.hihello.app.presentation.ui.share.app.ShareIntentFactory
import play.me.hihello.app.presentation.ui.support.SupportActivity
import play.me.hihello.app.presentation.ui.support.SupportIntentFactory

@RunWith(RobolectricTestRunner::class)
class ShareAppSupportTest {

    @get:Rule
    val server = ServerRule()

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun theShareAppSheetOpensTheStoreAndFeedbackAndTracksTheChosenApp() {
        server.signUp()
        val request = OnboardingRequestModel("Ada", "Doe", "", "Acme", null, "", "ada@example.com", null, null)
        val card = (server.call { get<AccountRepository>().onboard(request) } as FirebaseSuccess).value
        val activity = Robolectric.buildActivity(ShareHiHelloActivity::class.java, ShareIntentFactory.create(app)).setup().get()
        // The application's shadow records every start, so starts made by the activity are read
        // from here.
        val started = shadowOf(app)

        activity.findViewById<View>(R.id.btnLeaveReview)!!.performClick()
        assertEquals(app.getString(R.string.store_page_url), started.nextStartedActivity.dataString)
        activity.findViewById<View>(R.id.btnSendFeedback)!!.performClick()
        with(started.nextStartedActivity) {
            assertEquals(SupportActivity::class.java.name, component?.className)
            // The -1 default makes a missing support type fail the check.
            assertEquals(SupportType.FEEDBACK.ordinal, getIntExtra(SupportActivity.SUPPORT_TYPE_KEY, -1))
        }

        shadowOf(activity).clickMenuItem(R.id.action_share_app)
        // The chooser is not started at once, so the test polls until a start is recorded.
        server.waitFor { started.peekNextStartedActivity() != null }
        assertEquals(Intent.ACTION_CHOOSER, started.nextStartedActivity.action)
        // the system tells the chooser's receiver which app was chosen
        val chosen = PendingIntent.getBroadcast(app, 0, Intent(app, ShareReceiver::class.java), PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE)
        chosen.send(app, 0, Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT, ComponentName("com.example.mail", "Mail")))
        shadowOf(Looper.getMainLooper()).idle()
        // single also checks that exactly one event was logged, naming the card's id and the
        // chosen package.
        assertEquals("SHARE_INTENT identityId=${card.id} packageName=com.example.mail", ShadowLog.getLogsForTag("EventTracker").single().msg)
    }

    /**
     * Reads the latest dialog's message; if the dialog has no message view the result is the
     * string null.
     */
    private fun dialogMessage() = (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)?.text.toString()

    @Test
    fun feedbackRefusesAnEmptyMessageAndSendsAWrittenOne() {
        val uid = server.signUp("ada@example.com").uid
        val activity = Robolectric.buildActivity(SupportActivity::class.java, SupportIntentFactory.createIntent(app, SupportType.FEEDBACK)).setup().get()
        val message = activity.findViewById<EditText>(R.id.edtSupportMsg)!!
        assertEquals(app.getString(R.string.support_feedback_title), activity.findViewById<Toolbar>(R.id.toolbar)!!.title)
        assertEquals(app.getString(R.string.support_feedback_hint), message.hint)
        // The sender field shows the signed-in email.
        assertEquals("ada@example.com", activity.findViewById<TextView>(R.id.txtFromField)!!.text.toString())

        shadowOf(activity).clickMenuItem(R.id.action_send_support)
        // An empty message is not sent; a dialog says so.
        assertEquals(app.getString(R.string.support_empty_msg), dialogMessage())
        message.setText("Love the app")
        shadowOf(activity).clickMenuItem(R.id.action_send_support)

        server.waitFor { server.backend.account(uid)?.supportMessages?.isNotEmpty() == true }
        val sent = server.backend.account(uid)!!.supportMessages
        // The backend stores the feedback type's ordinal, the text and the app version.
        assertEquals(listOf(SupportType.FEEDBACK.ordinal, "Love the app", "1.0"), listOf(sent.single().supportType, sent.single().message, sent.single().appVersion))
        assertEquals(app.getString(R.string.support_msg_success), dialogMessage())
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        // After a second on the main looper's clock the screen has begun to finish.
        assertTrue(activity.isFinishing)
    }
}
