/*
 * Shows the first onboarding screen, with a start button and a logout control, and hides the
 * activity's top progress bar. Start navigates inside the onboarding host from the intro screen to
 * the name screen. Logout runs in stages: the Koin-provided settings view model is asked to log
 * out, its confirmation emits a name that fills a dialog, and confirming clears the session. The
 * loggedOut signal then opens the welcome activity and finishes this one.
 */
package play.me.hihello.app.presentation.ui.onboarding.intro

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import play.me.hihello.app.R.id as ViewIds
import play.me.hihello.app.helpers.ui.navigate
import play.me.hihello.app.helpers.livedata.observeChanges
import org.koin.androidx.viewmodel.ext.android.viewModel
import play.me.hihello.app.R
import play.me.hihello.app.presentation.ui.custom.BaseFragment
import play.me.hihello.app.presentation.ui.settings.SettingsViewModel
import play.me.hihello.app.presentation.ui.welcome.WelcomeIntents

class OnboardingIntroFragment : BaseFragment(layoutResId = R.layout.fragment_onboard_intro) {
    /**
     * Resolved by Koin's viewModel() delegate, so it is scoped to this fragment and not shared
     * with the activity.
     */
    private val settingsViewModel: SettingsViewModel by viewModel()

    private fun bindButtons() {
        requireView().findViewById<ImageView>(ViewIds.btnLogout).setOnClickListener {
            // This only starts the flow; the dialog appears when logoutConfirmation() emits.
            settingsViewModel.logout()
        }

        requireView().findViewById<TextView>(ViewIds.btnIntroGetStarted).setOnClickListener {
            navigateToName()
        }
    }

    private fun hideTopProgress() {
        activity?.let {
            val progressLayout = it.findViewById<ConstraintLayout>(ViewIds.onboardingTopBar)
            // INVISIBLE keeps the bar's layout space, unlike GONE.
            progressLayout.visibility = View.INVISIBLE
        }
    }

    private fun navigateToName() {
        navigate(
            hostViewId = R.id.onboardingNavHostFragment,
            sourceFragmentId = R.id.onboardingIntroFragment,
            actionId = R.id.actionIntroToName
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindButtons()
        hideTopProgress()
    }

    override fun observeState() {
        settingsViewModel.logoutConfirmation().observeChanges(this) {
            showLogoutDialog(it)
        }

        settingsViewModel.loggedOut().observeChanges(this) {
            openWelcome()
        }
    }

    /**
     * Both buttons dismiss the dialog; only the positive one calls clearSession(), and cancelling
     * leaves the session as it was.
     */
    private fun showLogoutDialog(name: String) {
        activity?.let {
            AlertDialog.Builder(it).apply {
                setTitle(R.string.logout_title)
                setMessage(getString(R.string.logout_body, name))
                setPositiveButton(R.string.logout) { _, _ ->
                    settingsViewModel.clearSession()
                }
                setNegativeButton(R.string.cancel) { _, _ -> }
            }.create().show()
        }
    }

    private fun openWelcome() {
        activity?.let {
            it.startActivity(WelcomeIntents.create(it, ""))
            // Finishing removes the onboarding activity, so going back from the welcome screen
            // does not return here.
            it.finish()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
