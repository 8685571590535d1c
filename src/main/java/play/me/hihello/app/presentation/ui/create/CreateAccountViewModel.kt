/*
 * Maps this screen's names onto LoginViewModel's members. The properties hand out the parent's
 * LiveData, and the set and on methods forward to the parent's methods. messageResId merges the
 * parent's two message streams into one. submit creates an account instead of logging in, yet
 * keeps the parent's signIn routing to onboarding or the main screen.
 */
package play.me.hihello.app.presentation.ui.create

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.lifecycle.MediatorLiveData
import com.facebook.CallbackManager
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import play.me.hihello.app.data.repository.AuthRepository
import play.me.hihello.app.data.repository.CardRepository
import play.me.hihello.app.presentation.ui.login.LoginViewModel
import play.me.hihello.app.presentation.ui.welcome.WelcomeActivity

/** The log-in form in create mode: submit creates the account. The members carry this screen's names. */
class CreateAccountViewModel(context: Context, authRepository: AuthRepository, cardRepository: CardRepository) :
    LoginViewModel(context, authRepository, cardRepository) {

    /**
     * Each getter calls the parent's accessor again, which returns the same LiveData instance, so
     * observers attach to one stream.
     */
    val googleSignInIntent get() = googleSignInIntent()
    val isSubmitEnabled get() = submitEnabled()
    val blockingProgressVisibility get() = progressVisibility()
    val onboardingUser get() = onboardingUser()
    val welcomeNavigation get() = authenticated()
    /**
     * Whichever source emitted last sets the value. The sources are only observed while
     * messageResId itself has an active observer.
     */
    val messageResId = MediatorLiveData<Int>().apply {
        addSource(message()) { value = it }
        addSource(errorMessage()) { value = it }
    }

    override fun submit() {
        // Keeps the parent's guard, so nothing happens until both fields are non-empty. It creates
        // the account with the trimmed email and the password as typed.
        if (submitEnabled().value == true) signIn { authRepository.createAccount(typedEmail, typedPassword) }
    }

    fun setEmail(value: String) = updateEmail(value)

    fun setPassword(value: String) = updatePassword(value)

    fun onGoogleLogin() = signInWithGoogle()

    /**
     * A null account, such as from a cancelled sign-in, does nothing.
     */
    fun onGoogleSignInResult(account: GoogleSignInAccount?) = account?.let { handleSignedAccount(it) }

    fun onTwitterLogin(activity: WelcomeActivity) = signInWithTwitter(activity)

    fun onFacebookLogin(fragment: Fragment) = signInWithFacebook(fragment)

    fun registerCallback(callbackManager: CallbackManager) = initFacebookCallback(callbackManager)

    /**
     * Only detaches the Facebook callback; it does not sign the user out of Firebase.
     */
    fun unregisterCallback(callbackManager: CallbackManager) = signOut(callbackManager)
}
