/*
 * Drives the full-name step of onboarding. It borrows the view model held by the hosting
 * OnboardingActivity, pushes typed text into it, and mirrors back the view model's next-enabled
 * flag and stored name. onViewCreated wires the listeners and the top bar before telling the view
 * model the screen exists, so the Next button is already disabled when any state arrives. The
 * activity's skip button is hidden while this fragment's view lives and is shown again in
 * onDestroyView. Both the Next button and the keyboard Done action move on to the company step.
 */
package play.me.hihello.app.presentation.ui.onboarding.name

import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.constraintlayout.widget.ConstraintLayout
import play.me.hihello.app.R.id as ViewIds
import play.me.hihello.app.helpers.livedata.observeOnCreateView
import play.me.hihello.app.helpers.activity.NavigationHelper
import play.me.hihello.app.helpers.ui.afterTextChanged
import play.me.hihello.app.helpers.ui.onImeAction
import play.me.hihello.app.helpers.ui.updateText
import play.me.hihello.app.R
import play.me.hihello.app.presentation.ui.custom.BaseFragment
import play.me.hihello.app.presentation.ui.onboarding.OnboardingActivity
import play.me.hihello.app.presentation.ui.onboarding.OnboardingViewModel

class OnboardingNameFragment : BaseFragment(R.layout.fragment_onboard_name) {

    /**
     * Resolved on first use and then cached. The cast throws if the host is not an
     * OnboardingActivity. The value is null only if no activity was attached at that first access,
     * and that null then silences every viewModel call for the fragment's lifetime.
     */
    private val viewModel: OnboardingViewModel? by lazy {
        activity?.let {
            (it as OnboardingActivity).viewModel
        }
    }

    override fun setupObservers() {
        viewModel?.nextEnabled()?.observeOnCreateView(this) {
            requireView().findViewById<Button>(ViewIds.btnNameNext).isEnabled = it
        }
        viewModel?.nameForm()?.observeOnCreateView(this) {
            setNameText(it)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupListeners()
        setupTopBar()

        viewModel?.onNameScreenCreated(activity)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The skip button is hidden only while this step is shown
        activity?.findViewById<TextView>(ViewIds.btnOnboardingSkip)?.visibility = View.VISIBLE
    }

    private fun setNameText(form: OnboardingViewModel.OnboardingForm) {
        requireView().findViewById<AppCompatEditText>(ViewIds.onboardingFullNameEditText).updateText(form.fullName)
    }

    private fun setupTopBar() {
        activity?.apply {
            findViewById<ConstraintLayout>(ViewIds.onboardingTopBar).visibility = View.VISIBLE
            findViewById<ImageView>(ViewIds.onboardingProgress).setImageResource(R.drawable.ic_progress_1)
        }
    }

    private fun navigateToCompany() {
        NavigationHelper.navigateFrom(
            this,
            R.id.onboardingNavHostFragment,
            R.id.onboardingNameFragment,
            R.id.actionNameToCompany
        )
    }

    private fun setupListeners() {
        activity?.findViewById<TextView>(ViewIds.btnOnboardingSkip)?.visibility = View.GONE

        // Starts disabled until the nextEnabled observer reports otherwise.
        requireView().findViewById<Button>(ViewIds.btnNameNext).isEnabled = false
        requireView().findViewById<AppCompatEditText>(ViewIds.onboardingFullNameEditText).afterTextChanged {
            viewModel?.onNameChanged(it)
            // Besides notifying the view model, writes the text directly into the current form's
            // fullName.
            viewModel?.currentForm()?.fullName = it
        }

        // Done navigates whatever the Next button's enabled state is.
        requireView().findViewById<AppCompatEditText>(ViewIds.onboardingFullNameEditText).onImeAction(EditorInfo.IME_ACTION_DONE) {
            navigateToCompany()
        }

        with (requireView().findViewById<Button>(ViewIds.btnNameNext)) {
            setOnClickListener {
                navigateToCompany()
            }
        }
    }
}
