/*
 * Shows the confirmation screen after a reset email is sent, using the address passed in the
 * fragment arguments, and lets the user send it again. Resending goes through the Koin-provided
 * ResetPasswordViewModel. That view model's progress and message LiveData drive the host
 * activity's blocking progress view and a Snackbar.
 */
package play.me.hihello.app.presentation.ui.password

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.google.android.material.snackbar.Snackbar
import org.koin.androidx.viewmodel.ext.android.viewModel
import play.me.hihello.app.R
import play.me.hihello.app.presentation.ui.custom.BaseFragment
import play.me.hihello.app.presentation.ui.custom.BlockingProgressView
import play.me.hihello.app.helpers.livedata.observeWith

/**
 * Reset Password Complete Fragment
 */
class ResetPasswordCompleteFragment : BaseFragment(R.layout.fragment_reset_password_complete_layout) {

    companion object {
        /**
         * Argument key under which ResetPasswordFragment passes the address; it builds its bundle
         * with the same literal string, so the two must stay equal.
         */
        const val EXTRA_EMAIL_STRING = "extra:email_string"
    }

    /**
     * ViewModel
     */
    private val viewModel: ResetPasswordViewModel by viewModel()

    /**
     * Views Binding
     */
    private fun setupViews() {

        requireView().findViewById<ImageView>(R.id.btnResetPasswordCompleteBack).setOnClickListener {
            activity?.onBackPressed()
        }

        // If the argument is missing, the message shows an empty address and Resend submits an
        // empty string.
        val email: String = arguments?.getString(EXTRA_EMAIL_STRING) ?: ""

        requireView().findViewById<TextView>(R.id.txtResetPasswordCompleteMsg).apply {
            text = getString(R.string.reset_password_msg, email)
        }

        requireView().findViewById<TextView>(R.id.btnResetPasswordCompleteResend).setOnClickListener {
            viewModel.submitEmail(email)
        }
    }

    /**
     * Observes state of the ViewModel
     */
    override fun observeState() {
        viewModel.progress().observeWith(this) {
            // The emitted value is assigned directly as a View visibility constant; if the
            // activity lacks this view, the update is silently skipped.
            activity?.findViewById<BlockingProgressView>(R.id.welcomeBlockingProgress)?.visibility = it
        }

        viewModel.message().observeWith(this) {
            // Messages arriving while the view is destroyed are dropped rather than shown.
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
}
