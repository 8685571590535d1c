/*
 * Drives the account-creation screen by reusing the login layout: it changes the title and submit
 * text, hides password reset and starts with submit disabled. Text edits, the IME done action and
 * button taps go to CreateAccountViewModel. observeViewModel turns the view model's LiveData back
 * into UI work: enabling submit, toggling the host activity's progress overlay, showing messages
 * and asking WelcomeActivity to navigate. Google sign-in is a round trip in which the view model
 * emits an Intent, the fragment starts it, and onActivityResult hands the signed-in account back.
 * The Facebook CallbackManager is registered with the view model when the view is created and
 * unregistered when it is destroyed.
 */
package play.me.hihello.app.presentation.ui.create

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import com.facebook.CallbackManager
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.common.api.ApiException
import kotlinx.android.synthetic.main.fragment_login_layout.*
import org.koin.androidx.viewmodel.ext.android.viewModel
import play.me.hihello.app.R
import play.me.hihello.app.helpers.activity.hideKeyboard
import play.me.hihello.app.helpers.ui.onEditorAction
import play.me.hihello.app.helpers.ui.onTextChanged
import play.me.hihello.app.helpers.activity.showMessage
import play.me.hihello.app.helpers.livedata.observe
import play.me.hihello.app.presentation.ui.custom.BaseFragment
import play.me.hihello.app.presentation.ui.custom.BlockingProgressView
import play.me.hihello.app.presentation.ui.models.OnboardingUserModel
import play.me.hihello.app.presentation.ui.welcome.WelcomeActivity

class CreateAccountFragment : BaseFragment(R.layout.fragment_login_layout) {

    private val viewModel: CreateAccountViewModel by viewModel()

    /**
     * One instance per fragment, shared by registerCallback, unregisterCallback and
     * onActivityResult so all three work on the same manager.
     */
    private val callbackManager = CallbackManager.Factory.create()

    private fun setupViews() {
        btnLoginBack.setOnClickListener {
            activity?.onBackPressed()
        }
        txtLoginTitle.setText(R.string.create_account_title)
        // Submit stays disabled until the isSubmitEnabled observer reports otherwise.
        btnLoginSubmit.isEnabled = false
        btnLoginSubmit.setText(R.string.create_account_btn)
        btnLoginResetPassword.visibility = View.GONE

        loginEmailEditText.onTextChanged {
            viewModel.setEmail(it)
        }
        loginPasswordEditText.onTextChanged {
            viewModel.setPassword(it)
        }
        // Pressing done on the password field hides the keyboard and then submits, the same submit
        // the button triggers.
        loginPasswordEditText.onEditorAction(EditorInfo.IME_ACTION_DONE) {
            activity?.hideKeyboard()
            viewModel.submit()
        }
        btnLoginSubmit.setOnClickListener {
            viewModel.submit()
        }
        btnLoginGoogle.setOnClickListener {
            viewModel.onGoogleLogin()
        }
        btnLoginTwitter.setOnClickListener {
            activity?.let {
                viewModel.onTwitterLogin(it as WelcomeActivity)
            }
        }
        btnLoginFacebook.setOnClickListener {
            viewModel.onFacebookLogin(this)
        }
    }

    override fun observeViewModel() {
        observe(viewModel.googleSignInIntent, this) {
            startActivityForResult(it, RC_SIGN_IN)
        }
        observe(viewModel.isSubmitEnabled, this) {
            btnLoginSubmit.isEnabled = it
        }
        observe(viewModel.blockingProgressVisibility, this) {
            // The overlay belongs to the host activity, so it is looked up there by id; if the
            // activity or the view is absent, the update is skipped.
            activity?.findViewById<BlockingProgressView>(R.id.welcomeBlockingProgress)?.visibility = it
        }
        observe(viewModel.messageResId, this) {
            activity?.showMessage(it)
        }
        observe(viewModel.onboardingUser, this) {
            setOnboardingUser(it)
        }
        // The emitted value is ignored; any emission shows the welcome screen, but only when the
        // host is a WelcomeActivity.
        observe(viewModel.welcomeNavigation, this) {
            if (activity is WelcomeActivity) {
                (activity as WelcomeActivity).showWelcome()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result goes to the Facebook manager first, whatever its codes, before the Google
        // branch checks its own request code.
        callbackManager.onActivityResult(requestCode, resultCode, data)
        // Only RESULT_OK with RC_SIGN_IN is acted on here; cancelled and other results do nothing
        // more.
        when (resultCode) {
            Activity.RESULT_OK -> when (requestCode) {
                RC_SIGN_IN -> {
                    val task = GoogleSignIn.getSignedInAccountFromIntent(data)
                    viewModel.onGoogleSignInResult(task.getResult(ApiException::class.java))
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Paired with registerCallback in onViewCreated, so registration follows the view's
        // lifecycle rather than the fragment's.
        viewModel.unregisterCallback(callbackManager)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViews()
        viewModel.registerCallback(callbackManager)
    }

    private fun setOnboardingUser(onboardingUser: OnboardingUserModel) {
        (activity as? WelcomeActivity)
            ?.showOnboardingUser(onboardingUser)
    }

    companion object {
        private const val RC_SIGN_IN = 1
    }
}
