/*
 * Collects the onboarding email, keeping the activity's shared view model in step with the text
 * field. Edits are written to the model as they are typed, and the done button is re-enabled from
 * the model's validity check after each one. The done button, the keyboard's done action and the
 * activity-level skip button all advance through the model's next(). Changes coming from the model
 * are written back into the field, and an invalid-email event is shown as a message.
 */
package play.me.hihello.app.presentation.ui.onboarding.email

import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.constraintlayout.widget.ConstraintLayout
import play.me.hihello.app.R.id as ViewIds
import play.me.hihello.app.helpers.ui.clearError
import play.me.hihello.app.helpers.ui.setOnEditorAction
import play.me.hihello.app.helpers.ui.setOnTextChanged
import play.me.hihello.app.helpers.activity.showMessage
import play.me.hihello.app.helpers.ui.updateText
import play.me.hihello.app.helpers.livedata.observeChanges
import play.me.hihello.app.R
import play.me.hihello.app.presentation.ui.custom.BaseFragment
import play.me.hihello.app.presentation.ui.onboarding.OnboardingActivity
import play.me.hihello.app.presentation.ui.onboarding.OnboardingViewModel

class OnboardingEmailFragment : BaseFragment(layoutResId = R.layout.fragment_onboard_email) {

    /**
     * Lazy, so the activity is read once, on first use; if the fragment is detached then, the
     * value stays null for the fragment's lifetime and every viewModel?. call becomes a no-op.
     */
    private val viewModel: OnboardingViewModel? by lazy { (activity as OnboardingActivity?)?.viewModel }

    private fun bindClickListeners() {
        // The skip button lives in the activity's layout rather than this fragment's view, so it
        // is looked up there and left unbound if absent.
        activity?.let {
            val skip = it.findViewById<TextView>(ViewIds.btnOnboardingSkip)
            skip?.setOnClickListener(this::onSkipListener)
        }

        requireView().findViewById<Button>(ViewIds.btnEmailDone).setOnClickListener {
            viewModel?.next()
        }

        with(requireView().findViewById<AppCompatEditText>(ViewIds.onboardingEmailEditText)) {
            setOnEditorAction(
                imeOption = EditorInfo.IME_ACTION_DONE,
                listener = { viewModel?.next() })

            // Every edit is stored before the button is re-evaluated, so isEmailValid() sees the
            // new text.
            setOnTextChanged {
                viewModel?.setEmail(it)
                updateDoneButton()
            }
        }
    }

    private fun showTopProgress() {
        activity?.let {
            val progressLayout = it.findViewById<ConstraintLayout>(ViewIds.onboardingTopBar)
            progressLayout.visibility = View.VISIBLE
            val progress = it.findViewById<ImageView>(ViewIds.onboardingProgress)
            progress.setImageResource(R.drawable.ic_progress_5)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindClickListeners()
        showTopProgress()

        viewModel?.onEmailScreenCreated(activity)
    }

    override fun observeViewModel() {
        // Model-driven updates replace the field's text, so the cursor is moved to the end and any
        // shown error is cleared before the button state is refreshed.
        viewModel?.emailData()?.observeChanges(this) {
            with(requireView().findViewById<AppCompatEditText>(ViewIds.onboardingEmailEditText)) {
                updateText(it.email)
                setSelection(length())
                clearError()
            }
            updateDoneButton()
        }
        viewModel?.invalidEmailEvent()?.observeChanges(this) {
            activity?.showMessage(R.string.onboarding_email_invalid_msg)
        }
    }

    private fun updateDoneButton() {
        // Comparing with true disables the button both when validation fails and when the view
        // model is null.
        view?.findViewById<Button>(ViewIds.btnEmailDone)?.isEnabled = viewModel?.isEmailValid() == true
    }

    private fun onSkipListener(view: View) {
        // The email is blanked before advancing, so skipping discards anything already typed.
        viewModel?.setEmail("")
        viewModel?.next()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
