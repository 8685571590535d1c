/*
 * Robolectric tests for the settings tab of MainActivity, run against the backend that ServerRule
 * provides. signUp registers a fixed email and onboards it, settings() opens the tab and waits
 * until the onboarded name shows, and welcomeEmail reads the welcome screen that a log-out or
 * deletion starts. The tests cover logging out, deleting the account with a typed confirmation and
 * a re-authentication case, export, the emoji option, the link rows, contacts sync permissions and
 * app passwords. Most of them check the result on the backend account as well as on screen.
 */
package play.me.hihello.app.settings

import android.Manifest
import android.app.Activity
import android.content.ClipboardManager
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.auth.FirebaseAuth
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import play.me.hihello.app.R
import play.me.hihello.app.ServerRule
import play.me.hihello.app.data.models.api.account.OnboardingRequestModel
import play.me.hihello.app.data.repository.AccountRepository
import play.me.hihello.app.presentation.ui.main.MainActivity
import play.me.hihello.app.presentation.ui.welcome.WelcomeActivity
import play.me.hihello.app.welcome.click
import play.me.hihello.app.welcome.dialog
import play.me.hihello.app.welcome.find
import play.me.hihello.app.welcome.idle
import play.me.hihello.app.welcome.launch
import play.me.hihello.app.welcome.message
import play.me.hihello.app.welcome.nextScreen

@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    @get:Rule
    val server = ServerRule()

    /**
     * A getter, so the application is looked up again on each use rather than held from when the
     * class is built.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Returns the user from signUp, not the result of the onboarding call.
     */
    private fun signUp() = server.signUp("ada@example.com").also {
        server.call { get<AccountRepository>().onboard(OnboardingRequestModel("Ada", "Lovelace", "", "", null, "", "ada@example.com", null, null)) }
    }

    /** The main screen's settings tab, once it shows the account. */
    private fun settings() = launch(MainActivity::class.java).apply {
        find<BottomNavigationView>(R.id.mainBottomNavigationView).selectedItemId = R.id.settingsFragment
        // The tab only shows the name once the account has loaded, so the test waits for that
        // text.
        server.waitFor { findViewById<TextView>(R.id.txtSettingsName)?.text.toString() == "Ada Lovelace" }
    }

    /**
     * Requires that the next started screen is WelcomeActivity and returns its deleted-account
     * email extra, or null if that extra is absent.
     */
    private fun MainActivity.welcomeEmail(): String? {
        val welcome = server.nextScreen(this)
        assertEquals(WelcomeActivity::class.java.name, welcome.component!!.className)
        return welcome.getStringExtra("Extra:DeletedAccountEmail")
    }

    @Test
    fun theScreenShowsTheAccountAndAPlainLogOutGivesNoDeletedNotice() {
        signUp()
        val settings = settings()
        assertEquals("ada@example.com", settings.find<TextView>(R.id.txtSettingsEmail).text.toString())
        settings.click(R.id.btnLogOut)
        assertEquals(settings.getString(R.string.logout_body, "ada@example.com"), dialog().message())
        dialog().click(BUTTON_POSITIVE)

        // A plain log-out passes an empty string rather than no extra.
        assertEquals("", settings.welcomeEmail())
        assertNull(FirebaseAuth.getInstance().currentUser)
    }

    @Test
    fun deletingNeedsTheTypedConfirmationAndTellsTheWelcomeScreen() {
        val user = signUp()
        val settings = settings()
        settings.click(R.id.btnDeleteAccount)
        // The delete button stays disabled until the typed text matches.
        val delete = dialog().getButton(BUTTON_POSITIVE)
        assertFalse(delete.isEnabled)
        // A partial word keeps the button disabled.
        dialog().findViewById<EditText>(R.id.edtDelete)!!.setText("DELET")
        assertFalse(delete.isEnabled)
        // Lower case with a trailing space still enables it, so case and surrounding spaces are
        // not counted.
        dialog().findViewById<EditText>(R.id.edtDelete)!!.setText("delete ")
        assertTrue(delete.isEnabled)
        dialog().click(BUTTON_POSITIVE)

        assertEquals("ada@example.com", settings.welcomeEmail())
        // The backend no longer has the account.
        assertNull(server.backend.account(user.uid))
    }

    @Test
    fun deletingAfterAnOldLogInOffersToLogOut() {
        val user = signUp()
        val settings = settings()
        // Moves the main looper's clock on six minutes, so the sign-in counts as old when the
        // deletion is tried.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6))
        settings.click(R.id.btnDeleteAccount)
        dialog().findViewById<EditText>(R.id.edtDelete)!!.setText("DELETE")
        dialog().click(BUTTON_POSITIVE)
        // runCatching lets the poll carry on while dialog() throws, up to the point where the
        // re-auth prompt shows.
        server.waitFor { runCatching { dialog().message() }.getOrNull() == settings.getString(R.string.settings_reauth_msg) }
        // Declining to re-authenticate logs out instead: the welcome email is empty and the
        // account, with its cards, is kept.
        dialog().click(BUTTON_NEGATIVE)

        assertEquals("", settings.welcomeEmail())
        assertTrue(server.backend.account(user.uid)!!.cards.isNotEmpty())
    }

    @Test
    fun exportIsConfirmedWithTheEmailAndRecordedForIt() {
        val user = signUp()
        val settings = settings()
        settings.click(R.id.btnExportHelloContacts)
        assertEquals(settings.getString(R.string.settings_export_dialog_message, "ada@example.com"), dialog().message())
        dialog().click(BUTTON_POSITIVE)
        // The export is recorded once, under the account's email.
        server.waitFor { server.backend.account(user.uid)!!.exports == listOf("ada@example.com") }
    }

    @Test
    fun theEmojiOptionIsKeptOnTheAccount() {
        val user = signUp()
        val switch = settings().find<CompoundButton>(R.id.swhShowEmojiForContacts)
        // The option starts switched on.
        assertTrue(switch.isChecked)
        switch.performClick()
        // The switch writes the option to the backend account.
        server.waitFor { !server.backend.account(user.uid)!!.options.emojified_field_name }

        val again = settings()
        // A freshly opened settings screen reads the stored value back as off.
        server.waitFor { !again.find<CompoundButton>(R.id.swhShowEmojiForContacts).isChecked }
    }

    @Test
    fun theRowsOpenTheShareScreenTheLinksAndSupport() {
        signUp()
        val settings = settings()
        settings.click(R.id.btnQuickSharing)
        assertTrue(shadowOf(settings).nextStartedActivity.component!!.className.endsWith("ShareActivity"))
        // Each row must open an ACTION_VIEW intent for the URL in its string resource.
        for ((row, url) in listOf(R.id.btnPrivacyPolicy to R.string.privacy_policy_url, R.id.btnLikeOnFacebook to R.string.facebook_page_url,
                R.id.btnFollowOnTwitter to R.string.twitter_page_url, R.id.btnReadTheBlog to R.string.blog_url)) {
            settings.click(row)
            val link = shadowOf(settings).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW to settings.getString(url), link.action to link.dataString)
        }
        settings.click(R.id.btnSendFeedback)
        assertTrue(shadowOf(settings).nextStartedActivity.component!!.className.endsWith("SupportActivity"))
    }

    @Test
    fun syncAsksForContactsAccessAndIsKeptOnlyWhenGranted() {
        signUp()
        val settings = settings()
        settings.click(R.id.btnSetupAddressBook)
        val sync = settings.find<CompoundButton>(R.id.swhSyncContacts)
        /** Answers the system's permission screen. */
        fun answer(result: Int) {
            // Skips any other started activities until the permission request. first throws
            // NoSuchElementException if none is found, because the sequence ends when
            // nextStartedActivity returns null.
            val request = generateSequence { shadowOf(settings).nextStartedActivity }.first { it.action == "android.content.pm.action.REQUEST_PERMISSIONS" }
            val names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!
            shadowOf(settings).receiveResult(request, Activity.RESULT_OK, Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(names.size) { result }))
            idle()
        }

        sync.performClick()
        // Both contacts permissions are asked for, in this order.
        assertEquals(listOf(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS),
            shadowOf(settings).lastRequestedPermission.requestedPermissions.toList())
        answer(PackageManager.PERMISSION_DENIED)
        assertFalse(sync.isChecked)
        // A denial leaves the switch off and shows a message pointing to the system settings.
        assertEquals(settings.getString(R.string.address_book_contact_perm_in_settings), dialog().message())

        sync.performClick()
        // Granting the permissions on the app as well keeps any later permission check in line
        // with the granted answer.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
        answer(PackageManager.PERMISSION_GRANTED)
        assertTrue(sync.isChecked)
        settings.onBackPressed()
        idle()
        settings.click(R.id.btnSetupAddressBook)
        // Leaving the screen and opening it again shows that the switch state was kept.
        assertTrue(settings.find<CompoundButton>(R.id.swhSyncContacts).isChecked)
    }

    @Test
    fun anAppPasswordIsCreatedShownOnceCopiedAndDeleted() {
        val user = signUp()
        val settings = settings()
        settings.click(R.id.btnManageCardDav)
        settings.click(R.id.btnGenerateNewPassword)
        dialog().findViewById<EditText>(R.id.createPasswordEditText)!!.setText("Laptop")
        dialog().click(BUTTON_POSITIVE)
        // The password only shows once the backend has created it, so the test waits for the view.
        server.waitFor { dialog().findViewById<TextView>(R.id.txtPassword) != null }
        val password = dialog().findViewById<TextView>(R.id.txtPassword)!!.text.toString()
        dialog().findViewById<android.view.View>(R.id.imgCopyPassword)!!.performClick()
        // The copy icon puts exactly the shown password on the clipboard.
        assertEquals(password, app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        dialog().click(BUTTON_POSITIVE)

        val list = settings.find<RecyclerView>(R.id.passwordRecyclerView)
        server.waitFor { list.childCount == 1 }
        // The list row begins with the name given to the password.
        assertTrue((list.getChildAt(0) as TextView).text.startsWith("Laptop"))
        list.getChildAt(0).performClick()
        idle()
        dialog().click(BUTTON_POSITIVE)
        // Tapping the row and confirming removes the password on the backend.
        server.waitFor { server.backend.account(user.uid)!!.appPasswords.isEmpty() }
    }
}
