/*
 * Login screen of the welcome flow, offering email and password plus Google, Twitter and Facebook
 * sign-in, all driven by a Koin-provided LoginViewModel. Views feed text and clicks into the view
 * model; observeData reflects its LiveData back as the submit button state, the host's progress
 * overlay and dialogs, and hands authentication or onboarding results to WelcomeActivity. Google
 * sign-in is started for a result with request code 1 and parsed in onActivityResult. Facebook
 * results reach the view model through the shared CallbackManager, which is registered in
 * onViewCreated and passed to signOut in onDestroyView.
 */
package play.me.hihello.app.presentation.ui.login

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import play.me.hihello.app.R.id as ViewIds
import play.me.hihello.app.helpers.activity.hideKeyboard
import play.me.hihello.app.helpers.activity.navigateTo
import play.me.hihello.app.helpers.ui.setOnDoneClickListener
import play.me.hihello.app.helpers.ui.setTextChangeListener
import play.me.hihello.app.helpers.activity.showErrorMessage
import play.me.hihello.app.helpers.activity.showMessageDialog
import play.me.hihello.app.helpers.activity.showUnexpectedErrorDetails
import play.me.hihello.app.helpers.livedata.observeChanges
import com.facebook.CallbackManager
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.common.api.ApiException
import org.koin.androidx.viewmodel.ext.android.viewModel
import play.me.hihello.app.R
import play.me.hihello.app.presentation.ui.custom.BaseFragment
import play.me.hihello.app.presentation.ui.custom.BlockingProgressView
import play.me.hihello.app.presentation.ui.models.OnboardingUserModel
import play.me.hihello.app.presentation.ui.welcome.WelcomeActivity

class LoginFragment : BaseFragment(R.layout.fragment_login_layout) {
    private val viewModel: LoginViewModel by viewModel()
    /**
     * One instance per fragment; the same object must be registered in initFacebookCallback, fed
     * in onActivityResult and passed to signOut.
     */
    private val callbackManager: CallbackManager = CallbackManager.Factory.create()

    private fun openResetPassword() {
        activity?.let { a ->
            navigateTo(
                a,
                R.id.welcomeNavHostFragment,
                R.id.loginFragment,
                R.id.actionLoginToResetPassword
            )
        }
    }

    private fun setupViews() {
        // Starts disabled and only becomes enabled when submitEnabled emits true.
        requireView().findViewById<Button>(ViewIds.btnLoginSubmit).isEnabled = false
        requireView().findViewById<ImageView>(ViewIds.btnLoginBack).setOnClickListener {
            activity?.onBackPressed()
        }
        requireView().findViewById<AppCompatEditText>(ViewIds.loginEmailEditText)
            .setTextChangeListener {
                viewModel.updateEmail(it)
            }
        requireView().findViewById<AppCompatEditText>(ViewIds.loginPasswordEditText)
            .setTextChangeListener {
                viewModel.updatePassword(it)
            }
        requireView().findViewById<AppCompatEditText>(ViewIds.loginPasswordEditText)
            .setOnDoneClickListener(EditorInfo.IME_ACTION_DONE) {
                activity?.let { a ->
                    hideKeyboard(a)
                }
                viewModel.submit()
            }
        requireView().findViewById<Button>(ViewIds.btnLoginSubmit).setOnClickListener {
            viewModel.submit()
        }
        requireView().findViewById<ImageView>(ViewIds.btnLoginGoogle).setOnClickListener {
            viewModel.signInWithGoogle()
        }
        requireView().findViewById<ImageView>(ViewIds.btnLoginTwitter).setOnClickListener {
            // Twitter sign-in needs the hosting WelcomeActivity itself rather than the fragment.
            activity?.let { a ->
                viewModel.signInWithTwitter(a as WelcomeActivity)
            }
        }
        requireView().findViewById<ImageView>(ViewIds.btnLoginFacebook).setOnClickListener {
            viewModel.signInWithFacebook(this)
        }
        requireView().findViewById<TextView>(ViewIds.btnLoginResetPassword).setOnClickListener {
            openResetPassword()
        }
    }

    override fun observeData() {
        // Request code 1 here must match the check in onActivityResult, or the Google result is
        // never read.
        viewModel.googleSignInIntent().observeChanges(this) { intent ->
            startActivityForResult(intent, 1)
        }
        viewModel.submitEnabled().observeChanges(this) { enabled ->
            requireView().findViewById<Button>(ViewIds.btnLoginSubmit).isEnabled = enabled
        }
        // The emitted value is ignored; any emission counts as authenticated.
        viewModel.authenticated().observeChanges(this) {
            (activity as? WelcomeActivity)?.onUserAuthenticated()
        }
        viewModel.onboardingUser().observeChanges(this) { onboardingUser ->
            deliverOnboardingUser(onboardingUser)
        }
        viewModel.progressVisibility().observeChanges(this) {
            // The overlay lives in the host activity; the emitted value is applied directly as a
            // View visibility.
            activity?.findViewById<BlockingProgressView>(ViewIds.welcomeBlockingProgress)?.visibility =
                it
        }
        viewModel.message().observeChanges(this) {
            activity?.let { a ->
                showMessageDialog(a, it)
            }
        }
        viewModel.errorMessage().observeChanges(this) {
            activity?.let { a ->
                showErrorMessage(a, it)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result is forwarded to the Facebook callback manager before the Google check,
        // whatever its request code.
        callbackManager.onActivityResult(requestCode, resultCode, data)
        // Request code 1 is the Google sign-in intent started from observeData()
        if (requestCode == 1) {
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            try {
                // getResult throws ApiException when the sign-in failed or was cancelled, so only
                // a successful account reaches the view model; other exception types are not
                // caught here.
                viewModel.handleSignedAccount(task.getResult(ApiException::class.java))
            } catch (e: ApiException) {
                activity?.let { a ->
                    showUnexpectedErrorDetails(a, e)
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Runs on every view destruction, so the sign-out is repeated each time the user leaves or
        // the view is rebuilt.
        viewModel.signOut(callbackManager)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViews()
        // Registered after the views are set up, so the callback exists before the Facebook button
        // can be used.
        viewModel.initFacebookCallback(callbackManager)
    }

    /**
     * If the host is not WelcomeActivity the model is dropped without notice.
     */
    private fun deliverOnboardingUser(model: OnboardingUserModel) {
        (activity as? WelcomeActivity)?.onOnboardingUserPrepared(model)
    }

    companion object {
    }
}
