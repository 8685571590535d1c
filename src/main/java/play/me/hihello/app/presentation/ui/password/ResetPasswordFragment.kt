/*
 * Collects an email address for a password reset, submits it through ResetPasswordViewModel, and
 * moves to the completion screen when the view model emits a navigation event carrying that
 * address. Each text change is forwarded through emailChanged, and the submit button's enabled
 * state follows what the view model emits from submitEnabled. Progress and messages are shown the
 * same way as on the completion screen, through the host activity's blocking progress view and a
 * Snackbar.
 */
package play.me.hihello.app.presentation.ui.password

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.os.bundleOf
import androidx.navigation.Navigation
import com.google.android.material.snackbar.Snackbar
import org.koin.androidx.viewmodel.ext.android.viewModel
import play.me.hihello.app.R
import play.me.hihello.app.presentation.ui.custom.BaseFragment
import play.me.hihello.app.presentation.ui.custom.BlockingProgressView
import play.me.hihello.app.helpers.livedata.observeWith
import play.me.hihello.app.helpers.ui.onTextChanged
import play.me.hihello.app.helpers.ui.textOf

/**
 * Fragment for password reset
 */
class ResetPasswordFragment : BaseFragment(R.layout.fragment_reset_password_layout) {

    /**
     * ViewModel
     */
    private val viewModel: ResetPasswordViewModel by viewModel()

    /**
     * Views Binding
     */
    private fun setupViews() {

        requireView().findViewById<ImageView>(R.id.btnResetPasswordBack).setOnClickListener {
            activity?.onBackPressed()
        }

        requireView().findViewById<Button>(R.id.btnResetPasswordSubmit).let {
            // The button starts disabled so nothing can be submitted before submitEnabled emits
            // true.
            it.isEnabled = false
        }

        requireView().findViewById<AppCompatEditText>(R.id.resetPasswordEmailEditText).onTextChanged { email ->
            viewModel.emailChanged(email)
        }

        requireView().findViewById<Button>(R.id.btnResetPasswordSubmit).setOnClickListener {
            // Reads the field's text at click time and does not reuse the last value sent to
            // emailChanged.
            viewModel.submitEmail(
                requireView().findViewById<AppCompatEditText>(R.id.resetPasswordEmailEditText).textOf()
            )
        }
    }

    /**
     * Observes state of the ViewModel
     */
    override fun observeState() {
        viewModel.submitEnabled().observeWith(this) { enabled ->
            requireView().findViewById<Button>(R.id.btnResetPasswordSubmit).let {
                it.isEnabled = enabled
            }
        }

        viewModel.navigation().observeWith(this) {
            // The emitted value is the email address, which is forwarded as the completion
            // screen's argument.
            navigateToComplete(it)
        }

        viewModel.progress().observeWith(this) {
            activity?.findViewById<BlockingProgressView>(R.id.welcomeBlockingProgress)?.visibility = it
        }

        viewModel.message().observeWith(this) {
            view?.let { view ->
                Snackbar.make(view, it, Snackbar.LENGTH_LONG).show()
            }
        }
    }

    /**
     * onViewCreated initialization
     *
     * @param view     view
     * @param savedInstanceState bundle
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupViews()
    }

    /**
     * Navigate to complete fragment
     */
    private fun navigateToComplete(email: String) {
        activity?.let {
            // Looks up the navigation controller of the activity's welcomeNavHostFragment, so this
            // only works while hosted in an activity that contains it.
            Navigation.findNavController(
                it,
                R.id.welcomeNavHostFragment
            )?.navigate(R.id.actionResetPasswordToResetPasswordComplete, bundleOf("extra:email_string" to email))
        }
    }
}
