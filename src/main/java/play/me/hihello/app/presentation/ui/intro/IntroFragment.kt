/*
 * Intro screen of the welcome flow with three buttons: create account and log in move the welcome
 * nav host from the intro destination along the matching action, and privacy is delegated to
 * IntroViewModel. Listeners are bound in onViewCreated because requireView throws before the view
 * exists.
 */
package play.me.hihello.app.presentation.ui.intro

import android.os.Bundle
import android.view.View
import android.widget.TextView
import play.me.hihello.app.R.id as ViewIds
import play.me.hihello.app.helpers.activity.navigateTo
import org.koin.androidx.viewmodel.ext.android.viewModel
import play.me.hihello.app.R
import play.me.hihello.app.presentation.ui.custom.BaseFragment

class IntroFragment : BaseFragment(R.layout.fragment_intro_layout) {
    private val viewModel: IntroViewModel by viewModel()

    private fun bindClickListeners() {
        requireView().findViewById<TextView>(ViewIds.btnWelcomeCreateAccount).setOnClickListener {
            // Navigation is skipped if the fragment is no longer attached when the click arrives.
            activity?.let { a ->
                navigateTo(
                    a,
                    R.id.welcomeNavHostFragment,
                    R.id.introFragment,
                    R.id.actionIntroToCreateAccount
                )
            }
        }
        requireView().findViewById<TextView>(ViewIds.btnWelcomeLogIn).setOnClickListener {
            activity?.let { a ->
                navigateTo(
                    a,
                    R.id.welcomeNavHostFragment,
                    R.id.introFragment,
                    R.id.actionIntroToLogin
                )
            }
        }
        requireView().findViewById<TextView>(ViewIds.btnWelcomePrivacy).setOnClickListener {
            viewModel.openPrivacyPolicy()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindClickListeners()
    }
}
