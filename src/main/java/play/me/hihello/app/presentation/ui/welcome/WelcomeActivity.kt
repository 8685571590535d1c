/*
 * Routes the user from the welcome screen to the main screen or to onboarding, driven by events
 * from WelcomeViewModel. onCreate subscribes to the view model before calling initialize with the
 * launching intent, and onNewIntent repeats initialize for each later intent. Depending on the
 * events, the activity starts a MainIntentFactory or OnboardingIntentFactory intent and finishes
 * itself, or it sets up the navigation graph from the splash fragment and shows a dialog if the
 * intent names a deleted account. It also writes an external URI into the intent's data, which
 * onboarding receives later, and shows progress text.
 */
package play.me.hihello.app.presentation.ui.welcome

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import play.me.hihello.app.helpers.activity.setupNavGraph
import play.me.hihello.app.helpers.livedata.observeNonNull
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.android.synthetic.main.activity_welcome.*
import org.koin.androidx.viewmodel.ext.android.viewModel
import play.me.hihello.app.R
import play.me.hihello.app.presentation.ui.main.MainIntentFactory
import play.me.hihello.app.presentation.ui.models.OnboardingUserModel
import play.me.hihello.app.presentation.ui.onboarding.OnboardingIntentFactory

class WelcomeActivity : AppCompatActivity() {

    private val viewModel: WelcomeViewModel by viewModel()

    private fun setupNavigation() {
        window.decorView.setBackgroundResource(R.color.white)

        setupNavGraph(R.id.welcomeNavHostFragment, R.id.splashFragment, R.id.actionSplashToIntro)
        handleDeletedAccount()
    }

    private fun navigateToMain() {
        // The third argument, true, is the only difference from openMainScreen, and this path is
        // reached through activityFinishEvent.
        startActivity(MainIntentFactory(this, intent, true))
        finish()
    }

    private fun handleDeletedAccount() {
        // Only a non-null, non-empty email opens the dialog, and the check runs every time the nav
        // graph is set up.
        intent.getStringExtra("Extra:DeletedAccountEmail")?.let {
            if (it.isNotEmpty()) {
                showDeleteDialog(it)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_welcome)

        observeViewModel()
        viewModel.initialize(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The new intent replaces the stored one, which navigation and the deleted-account check
        // read. Each new intent re-runs initialize, which may emit navigation events again.
        setIntent(intent)
        viewModel.initialize(intent)
    }

    private fun observeViewModel() {
        viewModel.let {
            it.mainScreenEvent.observeNonNull(this) {
                openMainScreen()
            }
            it.activityFinishEvent.observeNonNull(this) {
                navigateToMain()
            }
            it.onboardingEvent.observeNonNull(this) {
                navigateToOnboarding()
            }
            it.launchNavGraphEvent.observeNonNull(this) {
                setupNavigation()
            }
            it.externalIntentEvent.observeNonNull(this) {
                // Overwrites the current intent's data. navigateToOnboarding passes intent.data
                // on, so the URI takes effect only if it arrives before onboarding is launched.
                intent.data = it
            }
            it.progressModel.observeNonNull(this) {
                // A stringRes of 0 leaves the current text unchanged while the visibility is still
                // applied.
                if (it.stringRes != 0) {
                    txtProgress.setText(it.stringRes)
                }
                txtProgress.visibility = it.visibility
            }
        }
    }

    /**
     * Uses an empty OnboardingUserModel when called without one, as the onboardingEvent observer
     * does.
     */
    fun navigateToOnboarding(onboardingUserModel: OnboardingUserModel = OnboardingUserModel()) {
        startActivity(OnboardingIntentFactory(this, onboardingUserModel, intent.data))
        finish()
    }

    fun openMainScreen() {
        startActivity(MainIntentFactory(this, intent))
        finish()
    }

    /**
     * These four public callbacks only delegate to openMainScreen or navigateToOnboarding.
     */
    fun onUserAuthenticated() = openMainScreen()

    fun showWelcome() = openMainScreen()

    fun onOnboardingUserPrepared(model: OnboardingUserModel) = navigateToOnboarding(model)

    fun showOnboardingUser(model: OnboardingUserModel) = navigateToOnboarding(model)

    private fun showDeleteDialog(accountEmail: String) {
        MaterialAlertDialogBuilder(this).apply {
            setTitle(R.string.welcome_delete_dialog_title)
            setMessage(getString(R.string.welcome_delete_dialog_msg, accountEmail))
            // The button only dismisses the dialog
            setPositiveButton(R.string.dismiss_ok) { _, _ -> }
        }.create().show()
    }
}
