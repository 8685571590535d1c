/*
 * Runs the phone-number step of onboarding against the view model of the hosting
 * OnboardingActivity. The platform's PhoneNumberFormattingTextWatcher formats typed text, and each
 * change is forwarded to onPhoneChanged. The observed phone form refills the field, and the
 * nextEnabled flag toggles the Next button. Unlike the name step, this fragment notifies the view
 * model on every onResume rather than once at view creation. It also takes over the activity's
 * shared skip button to clear the number and continue. Next, Done and skip all lead to the email
 * step.
 */
package play.me.hihello.app.presentation.ui.onboarding.phone

import android.os.Bundle
import android.telephony.PhoneNumberFormattingTextWatcher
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
import play.me.hihello.app.helpers.ui.showSoftKeyboard
import play.me.hihello.app.helpers.ui.updateText
import play.me.hihello.app.R
import play.me.hihello.app.presentation.ui.custom.BaseFragment
import play.me.hihello.app.presentation.ui.onboarding.OnboardingActivity
import play.me.hihello.app.presentation.ui.onboarding.OnboardingViewModel

class OnboardingPhoneFragment : BaseFragment(R.layout.fragment_onboard_phone) {

    /**
     * Cached after the first access, including a null result when no activity was attached at that
     * point. A host of any other type makes the cast throw.
     */
    private val viewModel: OnboardingViewModel? by lazy {
        activity?.let {
            (it as OnboardingActivity).viewModel
        }
    }

    override fun setupObservers() {
        viewModel?.phoneForm()?.observeOnCreateView(this) {
            requireView().findViewById<AppCompatEditText>(ViewIds.onboardingPhoneEditText).updateText(it.phone)
            // Keep the cursor at the end of the restored number
            requireView().findViewById<AppCompatEditText>(ViewIds.onboardingPhoneEditText).setSelection(requireView().findViewById<AppCompatEditText>(ViewIds.onboardingPhoneEditText).length())
            // The keyboard opens on every emission of the phone form, not only the first.
            requireView().findViewById<AppCompatEditText>(ViewIds.onboardingPhoneEditText).showSoftKeyboard()
        }
        viewModel?.nextEnabled()?.observeOnCreateView(this) {
            requireView().findViewById<Button>(ViewIds.btnPhoneNext).isEnabled = it
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupListeners()
        setupTopBar()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so coming back to this screen notifies the view model again.
        viewModel?.onPhoneScreenResumed(activity)
    }

    private fun setupTopBar() {
        activity?.apply {
            findViewById<ConstraintLayout>(ViewIds.onboardingTopBar).visibility = View.VISIBLE
            findViewById<ImageView>(ViewIds.onboardingProgress).setImageResource(R.drawable.ic_progress_4)
        }
    }

    private fun navigateToEmail() {
        NavigationHelper.navigateFrom(
            this,
            R.id.onboardingNavHostFragment,
            R.id.onboardingPhoneFragment,
            R.id.actionPhoneToEmail
        )
    }

    private fun setupListeners() {
        // Takes over the activity's shared skip button, replacing any listener set on it before.
        activity?.findViewById<TextView>(ViewIds.btnOnboardingSkip)?.setOnClickListener {
            skipPhone()
        }

        requireView().findViewById<Button>(ViewIds.btnPhoneNext).setOnClickListener {
            navigateToEmail()
        }

        // Formats the number as the user types, following the conventions of the device's default
        // locale.
        requireView().findViewById<AppCompatEditText>(ViewIds.onboardingPhoneEditText).addTextChangedListener(PhoneNumberFormattingTextWatcher())

        requireView().findViewById<AppCompatEditText>(ViewIds.onboardingPhoneEditText).onImeAction(EditorInfo.IME_ACTION_DONE) {
            navigateToEmail()
        }

        requireView().findViewById<AppCompatEditText>(ViewIds.onboardingPhoneEditText).afterTextChanged {
            viewModel?.onPhoneChanged(it)
        }
    }

    // Skipping clears any entered number before moving on
    private fun skipPhone() {
        // Reports the empty number directly, before the field is cleared, so the view model sees
        // it even if clearing the field fires no text change.
        viewModel?.onPhoneChanged("")
        requireView().findViewById<AppCompatEditText>(ViewIds.onboardingPhoneEditText).text?.clear()
        navigateToEmail()
    }
}
