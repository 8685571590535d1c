/*
 * Hosts the onboarding flow and reacts to its view model. On create it inflates the layout, wires
 * the back button and attaches observers for finishing, the blocking progress overlay, errors and
 * keyboard hiding. Only then does it start the view model with the user model taken from the
 * launch intent.
 */
package play.me.hihello.app.presentation.ui.onboarding

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import kotlinx.android.synthetic.main.activity_onboarding.*

import org.koin.androidx.viewmodel.ext.android.viewModel
import play.me.hihello.app.helpers.activity.hideKeyboard
import play.me.hihello.app.helpers.activity.showError
import play.me.hihello.app.helpers.livedata.observeData

import play.me.hihello.app.R
import play.me.hihello.app.presentation.ui.main.mainIntent
import play.me.hihello.app.presentation.ui.models.OnboardingUserModel

class OnboardingActivity : AppCompatActivity() {

    /**
     * Public so the onboarding fragments can cast their activity and share this same view model
     * instance.
     */
    val viewModel: OnboardingViewModel by viewModel()

    private fun bindViewModel() {
        viewModel.finishEvent().observeData(this) { launchMainAndFinish() }
        viewModel.progressVisibility().observeData(this) { onboardingBlockingProgress.visibility = it }
        viewModel.progressMessage().observeData(this) { onboardingBlockingProgress.setProgressMessage(it) }
        viewModel.errors().observeData(this) { showError(it) }
        viewModel.hideKeyboardEvent().observeData(this) { hideKeyboard() }
    }

    private fun launchMainAndFinish() {
        startActivity(mainIntent())
        // Finishing takes onboarding off the back stack, so pressing back on the main screen does
        // not return here.
        finish()
    }

    private fun setupBackButton() {
        btnOnboardingBack.setOnClickListener { onBackPressed() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_onboarding)
        setupBackButton()
        bindViewModel()
        // If the intent has no such extra, getParcelableExtra yields null and start receives null.
        viewModel.start(this, intent.getParcelableExtra<OnboardingUserModel>("Extra:UserModel"))
    }
}
