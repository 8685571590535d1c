/*
 * Takes a new user through the onboarding screens using this package's launch, click and type
 * helpers, then checks the card the backend stores. `start` opens the screen with an optional
 * prefilled name and gets past the intro. `step` checks which progress image shows. `pickPhoto`
 * answers the gallery pick and then the crop. Every test signs up first, because the card is
 * stored for the signed-in user and the logout dialog shows that user's email.
 */
package play.me.hihello.app.welcome

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import com.google.firebase.auth.FirebaseAuth
import com.yalantis.ucrop.UCropActivity
import java.io.File
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import play.me.hihello.app.R
import play.me.hihello.app.ServerRule
import play.me.hihello.app.presentation.ui.main.MainActivity
import play.me.hihello.app.presentation.ui.models.OnboardingUserModel
import play.me.hihello.app.presentation.ui.onboarding.OnboardingActivity
import play.me.hihello.app.presentation.ui.welcome.WelcomeActivity

@RunWith(RobolectricTestRunner::class)
class OnboardingTest {

    @get:Rule
    val server = ServerRule()

    /**
     * The name model travels under "Extra:UserModel"; by default it is an empty model. Tapping
     * get-started means every test begins at the name step.
     */
    private fun start(name: OnboardingUserModel = OnboardingUserModel()) =
        launch(OnboardingActivity::class.java, Intent().putExtra("Extra:UserModel", name)).apply { click(R.id.btnIntroGetStarted) }

    /** The progress image shows the step (its width grows with each step). */
    private fun Activity.step(progress: Int) =
        assertEquals(getDrawable(progress)!!.intrinsicWidth, find<ImageView>(R.id.onboardingProgress).drawable.intrinsicWidth)

    /** Picks a 300x200 picture from the gallery and lets the crop screen crop it. */
    private fun Activity.pickPhoto() {
        click(R.id.imgPhoto)
        // Taps position 1, the second entry, of the chooser dialog.
        dialog().listView.performItemClick(null, 1, 1)
        idle()
        val picture = File(cacheDir, "picked.png")
        // Writes a 300x200 PNG into the cache so the screen gets a real file to read.
        picture.outputStream().use { Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Answers the gallery request with the file's Uri, the way a picker returns a choice.
        shadowOf(this).receiveResult(shadowOf(this).nextStartedActivity, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        idle()
        // The screen's reply to the gallery result is to start the crop activity, which is taken
        // from the queue here.
        val crop = shadowOf(this).nextStartedActivity
        // Creates UCropActivity from that intent only to read the result it sets; the code and
        // intent are then passed back to the screen.
        val cropper = shadowOf(Robolectric.buildActivity(UCropActivity::class.java, crop).create().get())
        shadowOf(this).receiveResult(crop, cropper.resultCode, cropper.resultIntent)
        idle()
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun theStepsCreateTheFirstCardFromWhatWasTypedAndOpenTheMainScreen() {
        val user = server.signUp("ada@example.com")
        // The prefilled names must show joined as "Ada Lovelace" on the name step.
        val onboarding = start(OnboardingUserModel("Ada", "Lovelace"))
        onboarding.step(R.drawable.ic_progress_1)
        assertEquals("Ada Lovelace", onboarding.find<EditText>(R.id.onboardingFullNameEditText).text.toString())
        onboarding.click(R.id.btnNameNext)
        onboarding.step(R.drawable.ic_progress_2)
        onboarding.type(R.id.onboardingTitleEditText, "Analyst")
        onboarding.type(R.id.onboardingCompanyEditText, "Engines Ltd")
        onboarding.click(R.id.btnCompanyNext)
        onboarding.step(R.drawable.ic_progress_3)
        // Next stays disabled until a photo is chosen.
        assertFalse(onboarding.find<Button>(R.id.btnPhotoNext).isEnabled)
        onboarding.pickPhoto()
        onboarding.click(R.id.btnPhotoNext)
        onboarding.step(R.drawable.ic_progress_4)
        onboarding.type(R.id.onboardingPhoneEditText, "+15550100")
        onboarding.click(R.id.btnPhoneNext)
        onboarding.step(R.drawable.ic_progress_5)
        // The email step is prefilled with the signed-up address.
        assertEquals("ada@example.com", onboarding.find<EditText>(R.id.onboardingEmailEditText).text.toString())
        onboarding.click(R.id.btnEmailDone)

        assertEquals(MainActivity::class.java.name, server.nextScreen(onboarding).component!!.className)
        // `single()` checks that finishing onboarding stored exactly one card.
        val card = server.backend.account(user.uid)!!.cards.single()
        assertEquals("Lovelace", card.details.name?.family)
        assertEquals("Engines Ltd", card.details.company?.name)
        val photo = URL(card.details.avatar!!.uri).openStream().use { BitmapFactory.decodeStream(it) }
        // The 300x200 picture comes back as 200x200, so the crop keeps a square with the shorter
        // side.
        assertEquals(200, photo.width)
        assertEquals(200, photo.height)
    }

    @Test
    fun skipsLeaveOutTheOptionalStepsAndOnlyAValidEmailIsDone() {
        val user = server.signUp("ada@example.com")
        // No prefilled name, so the name is typed by hand.
        val onboarding = start()
        onboarding.type(R.id.onboardingFullNameEditText, "Ada")
        onboarding.click(R.id.btnNameNext)
        // Three skips pass the company, photo and phone steps and land on email.
        for (step in 1..3) onboarding.click(R.id.btnOnboardingSkip)
        val done = onboarding.find<Button>(R.id.btnEmailDone)
        onboarding.type(R.id.onboardingEmailEditText, "ada@")
        // "ada@" keeps Done disabled.
        assertFalse(done.isEnabled)
        // Pressing the keyboard's Done action still tries the address, and the invalid-email toast
        // is what refuses it.
        onboarding.find<EditText>(R.id.onboardingEmailEditText).onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE)
        idle()
        assertEquals(onboarding.getString(R.string.onboarding_email_invalid_msg), ShadowToast.getTextOfLatestToast())
        onboarding.type(R.id.onboardingEmailEditText, "ada@example.com")
        assertTrue(done.isEnabled)

        // Skipping the email step still finishes onboarding, even though a valid address was
        // typed.
        onboarding.click(R.id.btnOnboardingSkip)
        server.nextScreen(onboarding)
        val card = server.backend.account(user.uid)!!.cards.single()
        assertEquals("Ada", card.details.name?.given)
        assertNull(card.details.company)
        // With the email step skipped, no email is stored and no phone either.
        assertTrue(card.details.phones.isEmpty() && card.details.emails.isEmpty())
    }

    @Test
    fun loggingOutOfOnboardingReturnsToTheWelcomeScreenWithNobodySignedIn() {
        server.signUp("ada@example.com")
        // Opened without the intro tap; the logout control is reached directly.
        val onboarding = launch(OnboardingActivity::class.java)
        onboarding.click(R.id.btnLogout)
        // The confirmation names the signed-in user's email.
        assertEquals(onboarding.getString(R.string.logout_body, "ada@example.com"), dialog().message())
        dialog().click(android.content.DialogInterface.BUTTON_POSITIVE)

        val welcome = shadowOf(onboarding).nextStartedActivity
        assertEquals(WelcomeActivity::class.java.name, welcome.component!!.className)
        // An empty DeletedAccountEmail means no deleted-account notice, as WelcomeTest checks.
        assertEquals("", welcome.getStringExtra("Extra:DeletedAccountEmail"))
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertTrue(onboarding.isFinishing)
    }
}
