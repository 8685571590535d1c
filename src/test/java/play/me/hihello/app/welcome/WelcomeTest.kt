/*
 * Checks where the welcome screen sends someone. A fresh launch shows the intro and privacy link.
 * A user without a card goes to onboarding, carrying any share link. A user with a card goes to
 * the main screen, but only once the welcome screen is in the foreground again. A deleted-account
 * notice appears only when an email for it is given.
 */
package play.me.hihello.app.welcome

import android.content.Intent
import android.net.Uri
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import play.me.hihello.app.R
import play.me.hihello.app.ServerRule
import play.me.hihello.app.data.models.api.account.OnboardingRequestModel
import play.me.hihello.app.data.repository.AccountRepository
import play.me.hihello.app.presentation.ui.main.MainActivity
import play.me.hihello.app.presentation.ui.onboarding.OnboardingActivity
import play.me.hihello.app.presentation.ui.welcome.WelcomeActivity
import play.me.hihello.app.presentation.ui.welcome.WelcomeIntentFactory
import play.me.hihello.app.presentation.ui.welcome.WelcomeViewModel

@RunWith(RobolectricTestRunner::class)
class WelcomeTest {

    @get:Rule
    val server = ServerRule()

    @Test
    fun theAppStartsToTheIntroWhosePrivacyControlOpensThePolicy() {
        val app = RuntimeEnvironment.getApplication()
        // Uses the app's real launcher intent, as a tap on the home-screen icon would.
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val intro = launch(WelcomeActivity::class.java, launcher)
        for (id in listOf(R.id.btnWelcomeCreateAccount, R.id.btnWelcomeLogIn, R.id.btnWelcomePrivacy)) {
            // `isShown` also requires every parent to be visible, not just the view itself.
            assertTrue(intro.find<View>(id).isShown)
        }

        intro.click(R.id.btnWelcomePrivacy)
        val policy = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, policy.action)
        // The privacy control opens the policy URL in a browser view intent.
        assertEquals(app.getString(R.string.privacy_policy_url), policy.dataString)
    }

    @Test
    fun aUserWithoutCardIsOnboardedWithTheLinkAndOneWithACardLandsOnTheMainScreen() {
        server.signUp("ada@example.com")
        // A share link with a public id and secret; it must arrive unchanged as the onboarding
        // intent's data.
        val link = Uri.parse("http://127.0.0.1/share?public_id=p1&secret=s1")
        val onboarding = server.nextScreen(launch(WelcomeActivity::class.java, Intent(Intent.ACTION_VIEW, link)))
        assertEquals(OnboardingActivity::class.java.name, onboarding.component!!.className)
        assertEquals(link, onboarding.data)

        // Onboarding gives the account a card, so the next launch must skip onboarding.
        server.call { get<AccountRepository>().onboard(OnboardingRequestModel("Ada", "", "", "", null, "", "ada@example.com", null, null)) }
        val main = server.nextScreen(launch(WelcomeActivity::class.java))
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        // Keeps the controller so the main screen can be taken down at the end.
        val screen = launchController(MainActivity::class.java, main)
        assertTrue(screen.get().find<View>(R.id.mainBottomNavigationView).isShown)
        screen.pause().stop().destroy()
    }

    @Test
    fun theRouteWaitsForTheLauncherToComeBackWhenTheCardsArriveWhileItIsAway() {
        server.signUp("ada@example.com")
        server.call { get<AccountRepository>().onboard(OnboardingRequestModel("Ada", "", "", "", null, "", "ada@example.com", null, null)) }
        val app = RuntimeEnvironment.getApplication()
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // the user presses Home during "Loading…"; the cards arrive while the screen is stopped
        val controller = Robolectric.buildActivity(WelcomeActivity::class.java, launcher).create().start().resume().pause().stop()
        val model = controller.get().getViewModel<WelcomeViewModel>()
        // Loading hides once the cards have arrived, while the screen is still stopped.
        server.waitFor { model.progressModel.value?.visibility == View.GONE }
        // Nothing is started while the screen is away.
        assertNull(shadowOf(controller.get()).nextStartedActivity)

        // Bringing the screen back is what lets the route go on to the main screen.
        controller.start().resume()
        assertEquals(MainActivity::class.java.name, server.nextScreen(controller.get()).component!!.className)
    }

    @Test
    fun theDeletedAccountNoticeShowsOnlyForADeletedAccount() {
        val app = RuntimeEnvironment.getApplication()
        launch(WelcomeActivity::class.java, WelcomeIntentFactory.createIntent(app, ""))
        // An empty email shows no dialog.
        assertNull(ShadowDialog.getLatestDialog())

        launch(WelcomeActivity::class.java, WelcomeIntentFactory.createIntent(app, "gone@example.com"))
        // A given email shows the notice with that address in it.
        assertEquals(app.getString(R.string.welcome_delete_dialog_msg, "gone@example.com"), dialog().message())
    }
}
