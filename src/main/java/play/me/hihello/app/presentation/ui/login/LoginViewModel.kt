/*
 * Keeps the typed email and password and enables submit only when both are non-empty. Every
 * sign-in goes through signIn, which shows progress, runs the call and then loads the cards to
 * choose a route. failed turns errors into the errorMessage or message stream. Google sign-in
 * takes two steps: signInWithGoogle fires the intent, and handleSignedAccount takes the returned
 * account. For Facebook, initFacebookCallback must be registered before signInWithFacebook, or the
 * result never reaches facebookCallback.
 */
package play.me.hihello.app.presentation.ui.login

import android.content.Context
import android.content.Intent
import android.view.View
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.firebase.auth.FacebookAuthProvider
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.FirebaseAuthInvalidUserException
import com.google.firebase.auth.FirebaseAuthUserCollisionException
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.auth.OAuthProvider
import kotlinx.coroutines.launch
import play.me.hihello.app.R
import play.me.hihello.app.data.models.Error
import play.me.hihello.app.data.models.FirebaseSuccess
import play.me.hihello.app.data.models.GeneralCallResult
import play.me.hihello.app.data.repository.AuthRepository
import play.me.hihello.app.data.repository.CardRepository
import play.me.hihello.app.helpers.livedata.fire
import play.me.hihello.app.presentation.ui.models.OnboardingUserModel
import play.me.hihello.app.presentation.ui.welcome.WelcomeActivity

/**
 * The log-in form and the provider sign-ins. A signed-in user whose account has no card yet goes
 * on to onboarding (onboardingUser), anyone else to the main screen (authenticated).
 */
open class LoginViewModel(
    private val context: Context,
    protected val authRepository: AuthRepository,
    private val cardRepository: CardRepository
) : ViewModel() {

    /**
     * Protected so that the create-account subclass submits the same values. The email is stored
     * trimmed and the password as typed.
     */
    protected var typedEmail = ""
    protected var typedPassword = ""
    private val submitEnabled = MutableLiveData(false)
    private val googleSignInIntent = MutableLiveData<Intent>()
    private val authenticated = MutableLiveData<Unit>()
    private val onboardingUser = MutableLiveData<OnboardingUserModel>()
    private val progressVisibility = MutableLiveData<Int>()
    private val message = MutableLiveData<Int>()
    private val errorMessage = MutableLiveData<Int>()

    private val facebookCallback = object : FacebookCallback<LoginResult> {
        override fun onSuccess(result: LoginResult) =
            signIn { authRepository.signInWithCredential(FacebookAuthProvider.getCredential(result.accessToken.token)) }

        // A cancelled Facebook log-in shows nothing.
        override fun onCancel() {}

        override fun onError(error: FacebookException) = message.fire(R.string.login_failed)
    }

    fun googleSignInIntent(): LiveData<Intent> = googleSignInIntent

    fun submitEnabled(): LiveData<Boolean> = submitEnabled

    fun authenticated(): LiveData<Unit> = authenticated

    fun onboardingUser(): LiveData<OnboardingUserModel> = onboardingUser

    fun progressVisibility(): LiveData<Int> = progressVisibility

    /** Failures to sign in, as a message resource. */
    fun message(): LiveData<Int> = message

    /** A wrong email or password, or an email in use, as a message resource. */
    fun errorMessage(): LiveData<Int> = errorMessage

    fun updateEmail(value: String) {
        typedEmail = value.trim()
        // A blank email such as "  " trims to empty and keeps submit disabled.
        submitEnabled.value = typedEmail.isNotEmpty() && typedPassword.isNotEmpty()
    }

    fun updatePassword(value: String) {
        // Not trimmed, so a password of spaces counts as filled.
        typedPassword = value
        submitEnabled.value = typedEmail.isNotEmpty() && typedPassword.isNotEmpty()
    }

    open fun submit() {
        if (submitEnabled.value == true) signIn { authRepository.signIn(typedEmail, typedPassword) }
    }

    fun signInWithGoogle() {
        val options = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(context.getString(R.string.default_web_client_id)).requestEmail().build()
        // Consumers of googleSignInIntent() launch this intent and pass the resulting account to
        // handleSignedAccount.
        googleSignInIntent.fire(GoogleSignIn.getClient(context, options).signInIntent)
    }

    fun handleSignedAccount(account: GoogleSignInAccount) =
        signIn(OnboardingUserModel(account.givenName.orEmpty(), account.familyName.orEmpty(), account.photoUrl?.toString().orEmpty())) {
            authRepository.signInWithCredential(GoogleAuthProvider.getCredential(account.idToken, null))
        }

    fun signInWithTwitter(activity: WelcomeActivity) =
        signIn { authRepository.signInWithProvider(activity, OAuthProvider.newBuilder("twitter.com").build()) }

    fun signInWithFacebook(fragment: Fragment) =
        LoginManager.getInstance().logInWithReadPermissions(fragment, listOf("email", "public_profile"))

    fun initFacebookCallback(callbackManager: CallbackManager) =
        LoginManager.getInstance().registerCallback(callbackManager, facebookCallback)

    /**
     * Only detaches the Facebook callback; Firebase stays signed in.
     */
    fun signOut(callbackManager: CallbackManager) = LoginManager.getInstance().unregisterCallback(callbackManager)

    /** Signs in with [call], then routes by whether the account has a card; [user] is what onboarding starts from. */
    protected fun signIn(user: OnboardingUserModel = OnboardingUserModel(), call: suspend () -> GeneralCallResult<FirebaseUser>) {
        progressVisibility.value = View.VISIBLE
        viewModelScope.launch {
            val result = call()
            // Cards are fetched only when the sign-in did not fail.
            val cards = if (result is Error) null else cardRepository.getCards()
            progressVisibility.value = View.GONE
            when {
                result is Error -> failed(result.value)
                // With no cards the user goes to onboarding. With one or more cards, or when
                // fetching cards fails, the user goes to the main screen.
                cards is FirebaseSuccess && cards.value.isEmpty() -> onboardingUser.value = user
                else -> authenticated.value = Unit
            }
        }
    }

    /**
     * Invalid credentials and unknown users give the wrong-credentials message, and an email
     * already in use gives the account-exists message. Every other error gives the generic
     * failure.
     */
    private fun failed(error: Exception) = when (error) {
        is FirebaseAuthInvalidCredentialsException, is FirebaseAuthInvalidUserException -> errorMessage.fire(R.string.login_wrong_credentials)
        is FirebaseAuthUserCollisionException -> errorMessage.fire(R.string.create_account_exists)
        else -> message.fire(R.string.login_failed)
    }
}
