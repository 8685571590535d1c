/*
 * Second onboarding step, where the user enters a job title and company. Each keystroke writes
 * into the shared view model's form and recomputes whether Next is enabled. Three triggers move on
 * to the photo step: Next, the Done action on the company field, and Skip. Skip first blanks both
 * the form and the fields. When the view model publishes a form, both fields are refilled and the
 * title gets focus.
 */
package play.me.hihello.app.presentation.ui.onboarding.company

import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo

import kotlinx.android.synthetic.main.activity_onboarding.*
import kotlinx.android.synthetic.main.fragment_onboard_company.*

import play.me.hihello.app.helpers.ui.focusField
import play.me.hihello.app.helpers.ui.onImeAction
import play.me.hihello.app.helpers.ui.onTextChange
import play.me.hihello.app.helpers.activity.safeNavigate
import play.me.hihello.app.helpers.ui.updateText
import play.me.hihello.app.helpers.livedata.observeData

import play.me.hihello.app.R
import play.me.hihello.app.presentation.ui.custom.BaseFragment
import play.me.hihello.app.presentation.ui.onboarding.OnboardingActivity
import play.me.hihello.app.presentation.ui.onboarding.OnboardingViewModel

class OnboardingCompanyFragment : BaseFragment(R.layout.fragment_onboard_company) {

    // Shared with the host activity; stays null when first read without an attached activity.
    private val viewModel: OnboardingViewModel? by lazy { activity?.let { (it as OnboardingActivity).viewModel } }

    private fun navigateToPhoto() {
        safeNavigate(R.id.onboardingNavHostFragment, R.id.onboardingCompanyFragment, R.id.actionCompanyToPhoto)
    }

    private fun showTopBar() {
        activity?.let {
            it.onboardingTopBar.visibility = View.VISIBLE
            it.onboardingProgress.setImageResource(R.drawable.ic_progress_2)
        }
    }

    private fun setupListeners() {
        // The Skip button belongs to the activity layout, so it is reached through the activity
        // and its listener is reassigned each time this view is created.
        activity?.btnOnboardingSkip?.setOnClickListener { resetFields() }

        btnCompanyNext.setOnClickListener { navigateToPhoto() }

        onboardingCompanyEditText.onImeAction(EditorInfo.IME_ACTION_DONE) { navigateToPhoto() }

        // The shared form is mutated in place, and the button state is then re-read from the view
        // model rather than from the fields.
        onboardingTitleEditText.onTextChange { viewModel?.form()?.title = it; updateNextButton() }
        onboardingCompanyEditText.onTextChange { viewModel?.form()?.company = it; updateNextButton() }
    }

    // Skipping clears the entered title and company before moving on.
    private fun resetFields() {
        viewModel?.form()?.title = ""
        viewModel?.form()?.company = ""

        onboardingTitleEditText.updateText("")
        onboardingCompanyEditText.updateText("")

        navigateToPhoto()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupListeners()
        showTopBar()
        // Runs after the listeners and the top bar are set, and hands the host activity to the
        // view model, which may be null if detached.
        viewModel?.onCompanyScreenCreated(activity)
    }

    private fun updateNextButton() {
        // If the view model is null, the comparison gives false and the button is disabled.
        btnCompanyNext?.isEnabled = viewModel?.isNextEnabled() == true
    }

    override fun observeFormState() {
        // If the view model is null, nothing is observed, and the fields keep whatever the user
        // typed.
        viewModel?.formUpdates()?.observeData(this) { bindFormState(it) }
    }

    private fun bindFormState(form: OnboardingViewModel.OnboardingForm) {
        updateNextButton()
        onboardingTitleEditText.focusField()
        onboardingTitleEditText.updateText(form.title)
        onboardingCompanyEditText.updateText(form.company)
        // Moves the caret after the restored title, so a title of "CTO" puts it at index 3 for
        // continued typing.
        onboardingTitleEditText.setSelection(onboardingTitleEditText.length())
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
