/*
 * Covers the ways in through the welcome screen: email log-in, creating an account, Google,
 * Facebook and Twitter sign-in, and password reset. `open` launches WelcomeActivity and taps one
 * control. `signedOut` leaves an existing account with nobody signed in, and `chooseAccount`
 * answers the account picker a sign-in button opens. The tests check the next screen, the
 * signed-in FirebaseAuth user, or the reset emails recorded.
 */
package play.me.hihello.app.welcome

import android.accounts.AccountManager
import android.app.Activity
import android.content.Intent
import android.widget.Button
import android.widget.TextView
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import play.me.hihello.app.R
import play.me.hihello.app.ServerRule
import play.me.hihello.app.presentation.ui.models.OnboardingUserModel
import play.me.hihello.app.presentation.ui.onboarding.OnboardingActivity
import play.me.hihello.app.presentation.ui.welcome.WelcomeActivity

@RunWith(RobolectricTestRunner::class)
class SignInTest {

    @get:Rule
    val server = ServerRule()

    /** The intro, then the screen behind [control]. */
    private fun open(control: Int) = launch(WelcomeActivity::class.java).apply { click(control) }

    /**
     * The account exists but nobody is signed in, so the log-in must find it by email and
     * password.
     */
    private fun signedOut(email: String) = server.signUp(email).also { FirebaseAuth.getInstance().signOut() }

    @Test
    fun logInNeedsBothFieldsRefusesAWrongPasswordAndRoutesTheRightOne() {
        signedOut("ada@example.com")
        val login = open(R.id.btnWelcomeLogIn)
        val submit = login.find<Button>(R.id.btnLoginSubmit)
        login.type(R.id.loginEmailEditText, "ada@example.com")
        // With only the email typed, submit stays off; it turns on once both fields have text,
        // whatever their length.
        assertFalse(submit.isEnabled)
        login.type(R.id.loginPasswordEditText, "wrong")
        assertTrue(submit.isEnabled)

        login.click(R.id.btnLoginSubmit)
        // `dialog()` throws while no dialog exists, because a null latest dialog cannot be cast to
        // AlertDialog. So this waits until the error dialog has appeared.
        server.waitFor { runCatching { dialog() }.isSuccess }
        assertEquals(login.getString(R.string.login_wrong_credentials), dialog().message())
        // A wrong password must not start any screen.
        assertNull(shadowOf(login).nextStartedActivity)

        // The test expects "secret1" to be the password the account was signed up with.
        login.type(R.id.loginPasswordEditText, "secret1")
        login.click(R.id.btnLoginSubmit)
        // The account has no card yet, and the route leads to onboarding.
        assertEquals(OnboardingActivity::class.java.name, server.nextScreen(login).component!!.className)
    }

    @Test
    fun aNewAccountGoesOnToOnboarding() {
        val create = open(R.id.btnWelcomeCreateAccount)
        // Create-account reuses the log-in layout and shows a different title in it.
        assertEquals(create.getString(R.string.create_account_title), create.find<TextView>(R.id.txtLoginTitle).text)
        create.type(R.id.loginEmailEditText, "new@example.com")
        create.type(R.id.loginPasswordEditText, "secret1")
        create.click(R.id.btnLoginSubmit)

        assertEquals(OnboardingActivity::class.java.name, server.nextScreen(create).component!!.className)
        assertEquals("new@example.com", FirebaseAuth.getInstance().currentUser!!.email)
    }

    /** Taps [control] and answers the account chooser it opens with [account]. */
    private fun Activity.chooseAccount(control: Int, account: Intent) {
        click(control)
        // Hands the provided extras back as the chooser's OK result for the activity the tap
        // started.
        shadowOf(this).receiveResult(shadowOf(this).nextStartedActivity, Activity.RESULT_OK, account)
        idle()
    }

    @Test
    fun googleFacebookAndTwitterSignInsRouteLikeALogIn() {
        val google = open(R.id.btnWelcomeLogIn)
        google.chooseAccount(R.id.btnLoginGoogle, Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "grace@example.com")
            .putExtra("givenName", "Grace").putExtra("familyName", "Hopper"))
        val onboarding = server.nextScreen(google)
        // The provider's names reach onboarding as the prefilled model, with an empty third field.
        assertEquals(OnboardingUserModel("Grace", "Hopper", ""), onboarding.getParcelableExtra<OnboardingUserModel>("Extra:UserModel"))
        assertEquals("grace@example.com", FirebaseAuth.getInstance().currentUser!!.email)

        // Signs out between providers so each one must sign a user in on its own.
        FirebaseAuth.getInstance().signOut()
        val facebook = open(R.id.btnWelcomeLogIn)
        facebook.chooseAccount(R.id.btnLoginFacebook, Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "fb@example.com"))
        server.nextScreen(facebook)
        assertEquals("fb@example.com", FirebaseAuth.getInstance().currentUser!!.email)

        FirebaseAuth.getInstance().signOut()
        val twitter = open(R.id.btnWelcomeCreateAccount)
        // Twitter opens no chooser, and only a signed-in user is checked.
        twitter.click(R.id.btnLoginTwitter)
        server.nextScreen(twitter)
        assertTrue(FirebaseAuth.getInstance().currentUser != null)
    }

    @Test
    fun resetSendsAnEmailToTheAddressTypedAndCanResend() {
        signedOut("ada@example.com")
        val welcome = open(R.id.btnWelcomeLogIn)
        welcome.click(R.id.btnLoginResetPassword)
        val submit = welcome.find<Button>(R.id.btnResetPasswordSubmit)
        welcome.type(R.id.resetPasswordEmailEditText, "ada@")
        // "ada@" keeps submit disabled.
        assertFalse(submit.isEnabled)
        welcome.type(R.id.resetPasswordEmailEditText, "ada@example.com")
        welcome.click(R.id.btnResetPasswordSubmit)

        // The completion message view is absent until the reset is done, so `findViewById`
        // returning non-null marks that point.
        server.waitFor { welcome.findViewById<TextView>(R.id.txtResetPasswordCompleteMsg) != null }
        assertEquals(welcome.getString(R.string.reset_password_msg, "ada@example.com"),
            welcome.find<TextView>(R.id.txtResetPasswordCompleteMsg).text.toString())
        welcome.click(R.id.btnResetPasswordCompleteResend)
        // Resend adds a second reset email to the same address.
        server.waitFor { FirebaseAuth.getInstance().passwordResetEmails.size == 2 }
        assertEquals(listOf("ada@example.com", "ada@example.com"), FirebaseAuth.getInstance().passwordResetEmails)
    }
}
