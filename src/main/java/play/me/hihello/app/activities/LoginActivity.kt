/*
 * Runs sign-in and first-run onboarding in one activity by swapping fragments in a single
 * container. Fragments report back through onFragmentInteraction with a sender code and an action
 * code. The matching handler pushes a LoginStep onto screenStack and calls showStep, which pops
 * the top step and shows its screen, or saves the profile once the stack is empty. Sign-in goes
 * through Firebase email and password, emailed sign-in links or a Google credential, and each
 * success path can reach completeLogin. Its identity load calls back onIdentitiesLoaded, which
 * chooses between the main console and onboarding. The Bundle a fragment sends becomes the next
 * fragment's arguments, so collected fields can reach saveProfile.
 */
package play.me.hihello.app.activities

import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ShortcutManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Parcelable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.view.ContextMenu
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.ActionCodeSettings
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.dynamiclinks.PendingDynamicLinkData
import com.google.firebase.firestore.QuerySnapshot
import play.me.hihello.app.R
import play.me.hihello.app.data.AppServices
import play.me.hihello.app.data.IPref
import play.me.hihello.app.data.ProfileRepository
import play.me.hihello.app.data.ProfileRepository.ResultListener
import play.me.hihello.app.fragments.EnterEmailFragment
import play.me.hihello.app.fragments.EnterNameFragment
import play.me.hihello.app.fragments.EnterPhoneFragment
import play.me.hihello.app.fragments.EnterTitleCompanyFragment
import play.me.hihello.app.fragments.LoginCreateFragment
import play.me.hihello.app.fragments.LoginMainFragment
import play.me.hihello.app.fragments.LoginOptionsFragment
import play.me.hihello.app.fragments.RegistrationCompleteFragment
import play.me.hihello.app.fragments.SelectPhotoFragment
import play.me.hihello.app.fragments.WaitEmailFragment
import play.me.hihello.app.fragments.base.FragmentListener
import play.me.hihello.app.model.ProfileEntry
import play.me.hihello.app.model.events.CompleteLoginEvent
import play.me.hihello.app.model.events.LoginSuccessEvent
import play.me.hihello.app.model.events.SignOutEvent
import play.me.hihello.app.utils.AppLogger
import play.me.hihello.app.utils.CameraHelper
import play.me.hihello.app.utils.ProfileMapper
import play.me.hihello.app.utils.SignOutHelper
import java.util.ArrayList
import java.util.Stack
import java.util.UUID

/**
 * Also serves as the ResultListener for the identity query started in completeLogin, so that
 * QuerySnapshot arrives in onIdentitiesLoaded or onIdentitiesFailed.
 */
class LoginActivity : BaseActivity(), FragmentListener, ResultListener<QuerySnapshot> {

    /**
     * Holds the pending screens, and the top entry is what the next showStep shows. It is created
     * in onCreate, and the !! uses elsewhere rely on that. Handlers usually push one step and show
     * it at once, while showOnboarding pushes five so later showStep calls walk through them.
     */
    private var screenStack: Stack<LoginStep>? = null

    /**
     * Holds the file URI the camera app is told to write to. It is set only when a capture starts,
     * so readers check isInitialized first. It survives recreation through the saved instance
     * state, so request code 1 in onActivityResult can still find the photo.
     */
    private lateinit var cameraPhotoUri: Uri

    /**
     * Asks for an ID token for the default web client id plus the email. The token becomes the
     * Firebase credential in firebaseAuthWithGoogle, and the email becomes the stored login.
     */
    private lateinit var googleSignInOptions: GoogleSignInOptions

    /**
     * Built in onCreate. Until then startGoogleSignIn and signOutGoogle do nothing because of
     * their isInitialized checks.
     */
    private lateinit var googleSignInClient: GoogleSignInClient

    /**
     * Filled only by firebaseAuthWithGoogle with the Google given name, family name and photo URL.
     * It is the bundle onIdentitiesLoaded hands to showOnboarding, so it is empty after other
     * sign-in methods.
     */
    private lateinit var defaultBundle: Bundle

    /**
     * Screens that showStep can open. ENTER_PHONE and CARD_PHONE open the same fragment.
     * PHONE_VALIDATION and ALTERNATE_LOGIN fall into showStep's empty else branch.
     */
    enum class LoginStep {
        ENTER_PHONE,
        PHONE_VALIDATION,
        ALTERNATE_LOGIN,
        SIGN_IN_COMPLETE,
        CARD_NAME,
        CARD_EMAIL,
        CARD_PHOTO,
        CARD_PHONE,
        CARD_TITLE_COMPANY,
        WAIT_EMAIL_VERIFICATION,
        ENTER_EMAIL_RESET,
        ENTER_EMAIL_MAGIC_LINK,
        LOGIN_MAIN,
        LOGIN_SIGNIN_OPTIONS,
        LOGIN_CREATE_SIGNIN,
        LOGIN_CREATE_SIGNUP,
        SHOW_HIHELLO_QR,
        WAIT_EMAIL_VERIFICATION_RESET
    }

    /**
     * The camera app can run while this activity is destroyed, so the capture URI is saved as a
     * string under cameraUri. Otherwise onActivityResult would have no URI to give
     * SelectPhotoFragment.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Reading the lateinit before any capture has started would throw, hence the check.
        if (::cameraPhotoUri.isInitialized) {
            outState.putString("cameraUri", cameraPhotoUri.toString())
        }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle?) {
        super.onRestoreInstanceState(savedInstanceState)

        // Restores only when the key was saved, so the field stays uninitialized otherwise and the
        // isInitialized checks keep their meaning.
        if (savedInstanceState != null && savedInstanceState.containsKey("cameraUri")) {
            cameraPhotoUri = Uri.parse(savedInstanceState.getString("cameraUri"))
        }
    }

    /**
     * A null bundle or an unknown sender code is ignored. Senders 4 and 5 lead to mail being sent,
     * and the other senders move between steps or start a sign-in.
     */
    override fun onFragmentInteraction(bundle: Bundle?) {

        AppLogger.log(TAG, "onFragmentInteraction:")

        // "fragment_holder" tells which fragment sent the interaction
        bundle?.let {
            // getInt returns 0 when fragment_holder is missing, so such a bundle lands in the
            // empty else branch.
            when (bundle.getInt("fragment_holder")) {
                4 -> {
                    handleEmailLinkAction(bundle)
                }
                5 -> {
                    handleResetAction(bundle)
                }
                6 -> {
                    handlePhoneAction(bundle)
                }
                7 -> {
                    handleQrAction(bundle)
                }
                8 -> {
                    handleLoginAction(bundle)
                }
                9 -> {
                    handleCreateAccountAction(bundle)
                }
                19 -> {
                    handleLoginOptionsAction(bundle)
                }
                20 -> {
                    handleSignInAction(bundle)
                }
                21 -> {
                    handleMagicLinkAction(bundle)
                }
                22 -> {
                    handleVerifyAction(bundle)
                }
                else -> {
                }
            }
        }

    }

    /**
     * Action 9 goes back and action 11 shows the next stacked step with this bundle. Any other
     * action code is dropped.
     */
    private fun handleLoginAction(bundle: Bundle?) {
        if (bundle != null) {
            when (bundle.getInt("action_code")) {
                9 -> {
                    onBackPressed()
                }
                11 -> {
                    showStep(bundle)
                }
            }
        }
    }

    /**
     * Action 11 sends mail with the progress view shown. sendEmailLink chooses between a sign-in
     * link and a reset mail by whether request_type is in the bundle.
     */
    private fun handleEmailLinkAction(bundle: Bundle) {
        when (bundle.getInt("action_code")) {
            9 -> {
                onBackPressed()
            }
            11 -> {
                sendEmailLink(bundle, true)
            }
        }
    }

    /**
     * Handles the email and password form. Action 9 goes back, 31 submits, 32 opens the
     * reset-email screen and 35 starts Google sign-in.
     */
    private fun handleSignInAction(
        bundle: Bundle?
    ) {
        if (bundle != null) {
            when (bundle.getInt("action_code")) {
                9 -> {
                    onBackPressed()
                }
                31 -> {
                    // launchLoginCreate puts login_type only for LOGIN_CREATE_SIGNIN. Its presence
                    // therefore picks sign-in and its absence picks account creation.
                    val email: String? = bundle.getString("email_key")
                    val pwd: String? = bundle.getString("pwd_key")
                    // If the email or the password is missing, nothing happens and the form stays
                    // as it is.
                    if (email != null && pwd != null) {
                        if (bundle.getString("login_type") != null) {
                            signInWithEmail(email, pwd)
                        } else {
                            createAccountWithEmail(email, pwd)
                        }
                    }
                }
                32 -> {
                    // The step is pushed and shown at once, so ENTER_EMAIL_RESET opens next with
                    // this same bundle.
                    screenStack?.add(LoginStep.ENTER_EMAIL_RESET)
                    showStep(bundle)
                }
                35 -> {
                    startGoogleSignIn()
                }
            }
        }
    }

    /**
     * Action 33 opens the email entry for a sign-in link, 34 the email and password sign-in form,
     * and 35 Google sign-in.
     */
    private fun handleMagicLinkAction(
        bundle: Bundle?
    ) {
        if (bundle != null) {
            when (bundle.getInt("action_code")) {

                9 -> {
                    onBackPressed()
                }
                33 -> {
                    screenStack?.add(LoginStep.ENTER_EMAIL_MAGIC_LINK)
                    showStep(bundle)
                }
                34 -> {
                    screenStack?.add(LoginStep.LOGIN_CREATE_SIGNIN)
                    showStep(bundle)
                }
                35 -> {
                    startGoogleSignIn()
                }
            }
        }

    }

    /**
     * This sender has no back action. Action 29 opens the sign-in options, 30 the sign-up form,
     * and 15 pushes SHOW_HIHELLO_QR, which showStep turns into openShare.
     */
    private fun handleLoginOptionsAction(
        bundle: Bundle?
    ) {
        if (bundle != null) {
            when (bundle.getInt("action_code")) {

                29 -> {
                    screenStack?.add(LoginStep.LOGIN_SIGNIN_OPTIONS)
                    showStep(bundle)
                }
                30 -> {
                    screenStack?.add(LoginStep.LOGIN_CREATE_SIGNUP)
                    showStep(bundle)
                }
                15 -> {
                    screenStack?.add(LoginStep.SHOW_HIHELLO_QR)
                    showStep(bundle)
                }
            }
        }

    }

    /**
     * Same pattern as handleLoginAction: 9 goes back and 11 advances the stack.
     */
    private fun handleCreateAccountAction(
        bundle: Bundle?
    ) {
        if (bundle != null) {
            when (bundle.getInt("action_code")) {

                9 -> {
                    onBackPressed()
                }
                11 -> {
                    showStep(bundle)
                }
            }
        }

    }

    /**
     * Also reached from handleEvent with the bundle of a CompleteLoginEvent, so such an event with
     * action 11 advances the stack just as a fragment would.
     */
    private fun handleVerifyAction(
        bundle: Bundle?
    ) {
        if (bundle != null) {
            when (bundle.getInt("action_code")) {

                9 -> {
                    onBackPressed()
                }
                11 -> {
                    showStep(bundle)
                }
            }
        }

    }

    /**
     * Only action 11 is handled here, and it advances the stack. There is no back action.
     */
    private fun handleQrAction(
        bundle: Bundle?
    ) {
        if (bundle != null) {
            when (bundle.getInt("action_code")) {

                11 -> {
                    showStep(bundle)
                }
            }
        }

    }

    /**
     * The phone screen advances with action 10 rather than 11. An empty stack at this point sends
     * the bundle to saveProfile.
     */
    private fun handlePhoneAction(
        bundle: Bundle?
    ) {
        if (bundle != null) {
            when (bundle.getInt("action_code")) {

                10 -> {
                    showStep(bundle)
                }
            }
        }

    }

    /**
     * Action 13 resends without a progress view. sendEmailLink reads that same code to restart the
     * wait screen's timer instead of pushing a new wait step.
     */
    private fun handleResetAction(
        bundle: Bundle?
    ) {
        if (bundle != null) {
            when (bundle.getInt("action_code")) {

                9 -> {
                    onBackPressed()
                }
                13 -> {
                    sendEmailLink(bundle, false)
                }
            }
        }

    }

    /**
     * Progress is shown here and hidden in the completion callback on both outcomes. On failure
     * Firebase's message is shown in a toast and the form stays.
     */
    private fun signInWithEmail(email: String, pwd: String) {
        showProgress()

        val fbAuth = FirebaseAuth.getInstance()

        fbAuth.signInWithEmailAndPassword(email, pwd)
            .addOnCompleteListener(object : OnCompleteListener<AuthResult> {
                override fun onComplete(task: Task<AuthResult>) {
                    hideProgress()
                    if (task.isSuccessful) {
                        AppLogger.log("login", "loginUser: ok")
                        // completeLogin stores the email as the login and starts the identity
                        // load. The login analytics event follows it.
                        completeLogin(email)
                        logLoginEvent()
                    } else {
                        AppLogger.log("login", "loginUser: fail")
                        Toast.makeText(this@LoginActivity, task.exception?.message, Toast.LENGTH_SHORT)
                            .show()
                    }
                }
            })
    }

    /**
     * A successful create also signs the new user in with Firebase, so completeLogin finds a
     * current user and can store the login.
     */
    private fun createAccountWithEmail(email: String, pwd: String) {
        showProgress()

        val fbAuth = FirebaseAuth.getInstance()

        fbAuth.createUserWithEmailAndPassword(email, pwd)
            .addOnCompleteListener(object : OnCompleteListener<AuthResult> {
                override fun onComplete(task: Task<AuthResult>) {
                    hideProgress()
                    if (task.isSuccessful) {
                        AppLogger.log("login", "createUser: ok")
                        completeLogin(email)
                        logSignUpEvent()

                    } else {
                        AppLogger.log("login", "createUser: fail:" + task.exception?.message)
                        Toast.makeText(this@LoginActivity, task.exception?.message, Toast.LENGTH_SHORT)
                            .show()
                    }
                }
            })
    }

    // Action code 13 means the user asked to resend the email
    private fun sendEmailLink(bundle: Bundle, showLoader: Boolean) {
        // Resends from handleResetAction pass false, so the wait screen is not covered by the
        // progress view. The first send from handleEmailLinkAction passes true.
        if (showLoader) {
            showProgress()
        }

        // No request_type plus an email means a sign-in link. request_type plus an email means a
        // password-reset mail. Without an email neither branch sends anything.
        if (bundle.getString("request_type") == null && bundle.getString("email_key") != null) {

            // The link carries a random UUID rather than the address. Prefs map that UUID to the
            // email, so handleDynamicLink can read the address back when the link opens the app.
            val uuid: UUID = UUID.randomUUID()

            if (bundle.getString("email_key") != null) {
                var appPrefs: IPref = AppServices.get().prefs()

                appPrefs.put(uuid.toString(), bundle.getString("email_key")!!)
            }

            val builder = Uri.Builder()

            builder
                .scheme("https")
                .authority(this.getString(R.string.supported_host))
                .appendPath(this.getString(R.string.deeplink_signup_path).substring(1))
                .appendQueryParameter("emailId", uuid.toString())

            // handleCodeInApp(true) makes the mailed link complete sign-in in the app. The Android
            // package is set with installIfNotAvailable true and a minimum version of "1".
            val actionCodeSettings: ActionCodeSettings? =
                ActionCodeSettings.newBuilder()
                    .setUrl(builder.build().toString())
                    .setHandleCodeInApp(true)
                    .setIOSBundleId(this.getString(R.string.ios_bundle_id))
                    .setAndroidPackageName(packageName, true, "1")
                    .build()

            AppLogger.log(TAG, "send EMAIL url:" + builder.build().toString())

            // The inline completion listener and the two shared listeners all fire. Only the
            // completion listener changes the screen, and the other two only log.
            FirebaseAuth
                .getInstance()
                .sendSignInLinkToEmail(bundle.getString("email_key")!!, actionCodeSettings)
                .addOnCompleteListener(object : OnCompleteListener<Void> {
                    override fun onComplete(task: Task<Void>) {
                        if (showLoader) {
                            hideProgress()
                        }

                        AppLogger.log(TAG, "sendEmail:onComplete:" + task.isSuccessful)
                        if (task.isSuccessful) {
                            // A first send (any code but 13) pushes WAIT_EMAIL_VERIFICATION and
                            // shows it. A resend keeps the current wait screen and restarts its
                            // timer.
                            if (bundle.getInt("action_code") != 13) {
                                screenStack?.add(LoginStep.WAIT_EMAIL_VERIFICATION)
                                showStep(bundle)
                            } else {
                                val waitFragment: Fragment? =
                                    findFragment("onboard_wait_email_link_fragment")
                                if (waitFragment != null) {
                                    (waitFragment as WaitEmailFragment).startTimer()
                                }
                                // After 60 * 1000 = 60000 ms the runnable shows the resend option
                                // again. Handler() binds to the calling thread's looper, which is
                                // the main thread here because Task listeners without an executor
                                // run there.
                                Handler().postDelayed(
                                    WaitEmailRunnable(waitFragment),
                                    60 * 1000.toLong()
                                )

                            }
                        } else {
                            Toast.makeText(
                                this@LoginActivity,
                                getString(R.string.unable_send_email), Toast.LENGTH_SHORT
                            ).show()

                            // After a failed send the wait screen, if it is attached, goes
                            // straight back to offering resend.
                            val waitFragment: Fragment? =
                                findFragment("onboard_wait_email_link_fragment")
                            if (waitFragment != null) {
                                (waitFragment as WaitEmailFragment).showResend()
                            }
                        }

                    }
                })
                .addOnSuccessListener(SendEmailSuccessListener)
                .addOnFailureListener(SendEmailFailureListener)
        } else {
            // The reset branch mirrors the link branch but uses WAIT_EMAIL_VERIFICATION_RESET and
            // ResetWaitRunnable. On failure it shows Firebase's own message and leaves the wait
            // screen as it is.
            if (bundle.getString("request_type") != null && bundle.getString("email_key") != null) {

                FirebaseAuth.getInstance().sendPasswordResetEmail(bundle.getString("email_key")!!)
                    .addOnCompleteListener(object : OnCompleteListener<Void> {
                        override fun onComplete(task: Task<Void>) {
                            if (showLoader) {
                                hideProgress()
                            }

                            if (task.isSuccessful) {
                                // Any code except the resend code 13 pushes the reset wait screen.
                                // A resend restarts the existing screen's timer.
                                if (bundle.getInt("action_code") != 13) {
                                    screenStack?.add(LoginStep.WAIT_EMAIL_VERIFICATION_RESET)
                                    showStep(bundle)
                                } else {
                                    val waitFragment: Fragment? =
                                        findFragment("onboard_wait_email_link_fragment")
                                    if (waitFragment != null) {
                                        (waitFragment as WaitEmailFragment).startTimer()
                                    }
                                    // The same 60000 ms delay as the link branch, after which
                                    // ResetWaitRunnable shows the resend option.
                                    Handler().postDelayed(
                                        ResetWaitRunnable(waitFragment),
                                        60 * 1000.toLong()
                                    )

                                }
                            } else {
                                Toast.makeText(
                                    this@LoginActivity,
                                    task.exception?.message,
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        }
                    })
            }

        }

    }

    /**
     * Pushes LOGIN_MAIN and shows it at once. It relies on onCreate having created screenStack.
     */
    private fun showLoginMain(bundle: Bundle) {
        screenStack!!.add(LoginStep.LOGIN_MAIN)
        showStep(bundle)
    }

    // The steps are popped from the stack, so the last one pushed is shown first
    private fun showOnboarding(bundle: Bundle) {

        // The profile repository is reset before the onboarding steps are queued.
        val profileOps: ProfileRepository = AppServices.get().profiles()
        profileOps.reset()

        // Pushed in reverse, so the screens appear as SIGN_IN_COMPLETE, CARD_NAME,
        // CARD_TITLE_COMPANY, CARD_PHOTO, CARD_PHONE. The showStep call after CARD_PHONE finds the
        // stack empty and saves the profile.
        screenStack!!.add(LoginStep.CARD_PHONE)
        screenStack!!.add(LoginStep.CARD_PHOTO)
        screenStack!!.add(LoginStep.CARD_TITLE_COMPANY)
        screenStack!!.add(LoginStep.CARD_NAME)
        screenStack!!.add(LoginStep.SIGN_IN_COMPLETE)

        // Only SIGN_IN_COMPLETE is shown now. Each later card appears on a later showStep call
        // triggered by a fragment interaction.
        showStep(bundle)

    }

    /**
     * LoginSuccessEvent opens the console with its identitiesCreated flag. CompleteLoginEvent's
     * bundle is handled like a verify-screen action. SignOutEvent resets to the login main screen.
     * Other event types are ignored.
     */
    override fun handleEvent(event: Any) {

        when (event) {
            is LoginSuccessEvent -> {
                openMainConsole(event.identitiesCreated)
            }
            is CompleteLoginEvent -> {
                handleVerifyAction(event.bundle)
            }
            is SignOutEvent -> {
                signOut()
            }
        }

    }

    /**
     * Clears local prefs, profiles and session data and stops sync before signing out of Firebase.
     * It then rebuilds the screens from LOGIN_MAIN with an empty bundle.
     */
    private fun signOut() {
        AppServices.get().prefs().clear()
        AppServices.get().profiles().clear()
        AppServices.get().sync().stop()
        AppServices.get().session().clear()

        // Dynamic shortcuts exist only from API 25 (N_MR1) onward, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            val shortcutManager =
                getSystemService(ShortcutManager::class.java)!!
            shortcutManager.removeAllDynamicShortcuts()
        }

        SignOutHelper.clear(this)
        // The fragments and screenStack are emptied first, so LOGIN_MAIN is the only pending step
        // and no earlier screen remains in the container's history.
        clearScreenStack()
        FirebaseAuth.getInstance().signOut()

        showLoginMain(Bundle())
    }

    private fun clearScreenStack() {
        // Each pop must drop one fragment, or this loop never ends.
        while (fragmentCount() > 0) {
            supportFragmentManager.popBackStackImmediate()
        }
        screenStack?.clear()
    }

    /**
     * Routes at startup. A stored login without signup_complete resumes onboarding, and a stored
     * login with it opens the console. With no login and no intent data, the login main screen is
     * shown. With no login but intent data, nothing is shown here and onStart's dynamic-link
     * handling takes over.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        googleSignInOptions =
            GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build()

        googleSignInClient = GoogleSignIn.getClient(this, googleSignInOptions)


        defaultBundle = Bundle()

        AppLogger.log(TAG, "onCreate:" + intent!!.data)

        // Created before the routing below, which pushes steps onto it.
        screenStack = Stack()

        // In this class only completeLogin writes login, so an empty value means no sign-in has
        // finished here yet.
        val isFirstRun = AppServices.get().prefs().get("login").isEmpty()
        if (!isFirstRun) {
            if (TextUtils.isEmpty(AppServices.get().prefs().get("signup_complete"))) {
                showOnboarding(Bundle())
            } else {
                openMainConsole(false)
            }
        } else {
            // Intent data means the app was opened from a link, so the screen choice is left to
            // handleDynamicLink.
            if (intent.data == null) {
                showLoginMain(Bundle())
            }
        }
    }

    /**
     * Looks up a dynamic link in the launch intent on each start. handleDynamicLink acts only when
     * no login is stored, so later starts after sign-in change nothing.
     */
    override fun onStart() {
        super.onStart()
        AppLogger.log(TAG, "onStart:")

        FirebaseDynamicLinks.getInstance().getDynamicLink(intent)
            .addOnSuccessListener(object : OnSuccessListener<PendingDynamicLinkData> {
                override fun onSuccess(data: PendingDynamicLinkData?) {
                    handleDynamicLink(data)
                }
            })
            .addOnFailureListener(DynamicLinkFailureListener)

    }

    /**
     * Offers the photo menu only while the select-photo fragment is attached under its tag. Other
     * views get the default menu.
     */
    override fun onCreateContextMenu(
        menu: ContextMenu,
        v: View,
        menuInfo: ContextMenu.ContextMenuInfo?
    ) {
        AppLogger.log(TAG, "onCreateContextMenu:")

        super.onCreateContextMenu(menu, v, menuInfo)

        val inflater: MenuInflater = menuInflater

        if (hasFragment("profile_select_photo_fragment")) {

            menu.setHeaderTitle(getString(R.string.select_a_photo))

            inflater.inflate(R.menu.photo_menu, menu)
            colorPhotoMenuItems(menu)

        }

    }

    /**
     * New photo makes a fresh URI on each pick and keeps it for request code 1 in
     * onActivityResult. Gallery needs no URI because the picker returns one in the result data.
     */
    override fun onContextItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {

            R.id.action_new_photo -> {
                cameraPhotoUri = CameraHelper.createImageUri(this)
                CameraHelper.openCamera(this, cameraPhotoUri)
            }
            R.id.action_from_gallery -> {
                CameraHelper.openGallery(this)
            }
        }

        return super.onContextItemSelected(item)
    }

    /**
     * Replaces the titles of the first two inflated items with primary-colored text. Item 0 gets
     * the take-a-photo string and item 1 the choose-from-gallery string, matching photo_menu's
     * order.
     */
    private fun colorPhotoMenuItems(menu: Menu) {
        if (menu.getItem(0) != null) {
            val spanString = SpannableString(this.getString(R.string.take_a_photo))
            spanString.setSpan(
                ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorPrimary)),
                0,
                spanString.length,
                0
            )
            menu.getItem(0).title = spanString
        }

        if (menu.getItem(1) != null) {
            val spanString = SpannableString(this.getString(R.string.choose_from_gallery))
            spanString.setSpan(
                ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorPrimary)),
                0,
                spanString.length,
                0
            )
            menu.getItem(1).title = spanString
        }
    }

    // Request code 2 asks for the camera permission
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {

        AppLogger.log(
            TAG,
            "onRequestPermissionsResult:" + requestCode + " grantResults:" + grantResults.size + " :" + grantResults.getOrNull(
                0
            )
        )

        // Only request code 2 is handled here, and every other code goes to the superclass.
        when (requestCode) {

            2 -> {
                // When permission is granted the camera starts just as from the context menu's
                // new-photo item. A denial, or an empty result from a cancelled request, shows an
                // explanatory dialog.
                if (grantResults.isNotEmpty() && grantResults.get(0) == PackageManager.PERMISSION_GRANTED) {
                    if (requestCode == 2) {
                        cameraPhotoUri = CameraHelper.createImageUri(this)
                        CameraHelper.openCamera(this, cameraPhotoUri)
                    }
                } else {

                    if (requestCode == 2) {
                        AlertDialog.Builder(this)
                            .setTitle(this.getString(R.string.app_name))
                            .setMessage(R.string.no_camera_permission_for_profile_photo)
                            .setPositiveButton(R.string.ok, null)
                            .show()
                    }

                }
                return
            }
            else -> {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults)
            }
        }

    }

    // Request codes: 1 camera photo, 2 gallery photo, 3 Google sign-in
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        // Results that are not RESULT_OK are ignored for all three codes, including a cancelled
        // Google sign-in.
        if (resultCode == RESULT_OK) {

            val photoFragment: Fragment? = findFragment("profile_select_photo_fragment")

            if (requestCode == 1) {
                // Code 1: the camera has written to cameraPhotoUri, possibly restored after
                // recreation, and the fragment receives its string form.
                if (photoFragment != null && ::cameraPhotoUri.isInitialized) {
                    (photoFragment as SelectPhotoFragment).setPhotoUri((cameraPhotoUri.toString()))
                }
            } else if (requestCode == 2) {

                if (photoFragment != null) {
                    // Code 2: the gallery's chosen URI comes back in the result data. A null URI
                    // reaches the fragment as null.
                    val uri: Uri? = data!!.data
                    (photoFragment as SelectPhotoFragment).setPhotoUri(uri?.toString())
                }

            } else if (requestCode == 3) {
                // Code 3: getResult throws ApiException on failure, which is logged and reported
                // to analytics as google_sso_error. A null account is skipped without any message.
                val task = GoogleSignIn.getSignedInAccountFromIntent(data)
                try {
                    val account = task.getResult(ApiException::class.java)
                    account?.let {
                        firebaseAuthWithGoogle(account)
                    }
                } catch (e: ApiException) {
                    AppLogger.error(TAG, "Google sign in failed" + e.localizedMessage)
                    val analytics = AppServices.get().analytics()
                    analytics.logError("google_sso_error", e.localizedMessage)
                }
            }
        }
    }

    /**
     * Copies the Google names and photo URL into defaultBundle before signing in, so onboarding
     * receives them if onIdentitiesLoaded finds no identities. The account's ID token becomes the
     * Firebase credential.
     */
    private fun firebaseAuthWithGoogle(account: GoogleSignInAccount) {
        AppLogger.log(TAG, "firebaseAuthWithGoogle:" + account.id)
        AppLogger.log(TAG, "firebaseAuthWithGoogle token:" + !account.idToken.isNullOrEmpty())
        showProgress()
        defaultBundle.putString("first_name_key", account.givenName)
        defaultBundle.putString("last_name_key", account.familyName)
        defaultBundle.putString("photo_key", account.photoUrl?.toString())
        val credential = GoogleAuthProvider.getCredential(account.idToken, null)
        // Passing this activity scopes the listener to it, so the callback is dropped once the
        // activity stops.
        FirebaseAuth.getInstance().signInWithCredential(credential)
            .addOnCompleteListener(this, object : OnCompleteListener<AuthResult> {
                override fun onComplete(task: Task<AuthResult>) {
                    if (task.isSuccessful) {
                        AppLogger.log(TAG, "signInWithCredential:success" )
                        val email = account.email
                        email?.let {
                            // A Google account with a null or empty email signs in with Firebase
                            // but never reaches completeLogin.
                            if (!email.isNullOrEmpty()) {
                                completeLogin(email)
                            }
                        }
                    }
                    else {
                        AppLogger.error(TAG, "signInWithCredential:failure" + task.exception?.localizedMessage)

                    }
                    // Progress is hidden on both outcomes. A failed credential sign-in is only
                    // logged.
                    hideProgress()
                }
            })
    }


    /**
     * Signs out of Google first so the account chooser is offered again instead of silently
     * reusing the last account. The result returns to onActivityResult with request code 3.
     */
    private fun startGoogleSignIn() {
        if (::googleSignInClient.isInitialized) {
            signOutGoogle()
            val signInIntent: Intent = googleSignInClient.signInIntent
            AppLogger.log(TAG, "get SignIn Intent")
            startActivityForResult(signInIntent, 3)
            AppLogger.log(TAG, "get start activity")
        }
    }

    private fun signOutGoogle() {
        if (::googleSignInClient.isInitialized) {
            googleSignInClient.signOut()
                .addOnCompleteListener(this, SignOutListener)


        }
    }


    /**
     * This BaseActivity hook sets the layout that contains loginContainer, the view every launch
     * method below replaces.
     */
    override fun initLayout() {
        super.initLayout()
        setContentView(R.layout.content_login)
    }

    /**
     * Marks signup_complete so the next onCreate skips onboarding. It then starts the console with
     * identities_created and finishes, so going back from the console does not return here.
     */
    private fun openMainConsole(identitiesCreated: Boolean) {
        AppServices.get().prefs().put("signup_complete", "true")
        val mainActivity: Intent = Intent(this, MainConsoleActivity::class.java)
        mainActivity.putExtra("identities_created", identitiesCreated)
        // REORDER_TO_FRONT brings an existing console instance forward instead of stacking a new
        // one.
        mainActivity.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        startActivity(mainActivity)
        finish()
    }


    /**
     * Called after completeLogin's load. When result.documents has entries the console opens
     * directly. When it is empty, onboarding starts with defaultBundle, which holds Google data only
     * after a Google sign-in.
     */
    override fun onIdentitiesLoaded(result: QuerySnapshot) {
        AppLogger.log(TAG, "onSuccessListener:" + result.documents)
        // Logs a login event on each identity load, in addition to the event logged in
        // signInWithEmail.
        logLoginEvent()
        if (result.documents.size > 0) {
            openMainConsole(false)
        } else {
            showOnboarding(defaultBundle)
        }
    }

    /**
     * Only logs. No screen change follows, so the user stays on the current screen.
     */
    override fun onIdentitiesFailed(e: Exception) {
        AppLogger.log(TAG, "onFailure:" + e.localizedMessage)
    }

    private fun handleDynamicLink(data: PendingDynamicLinkData?) {

        var deepLink: Uri? = null
        if (data != null) {
            val dlink: Uri? = data.link

            // Without a non-empty continueUrl, deepLink stays null and nothing beyond the log
            // runs.
            if (dlink != null && !TextUtils.isEmpty(dlink.getQueryParameter("continueUrl"))) {
                deepLink = Uri.parse(dlink.getQueryParameter("continueUrl"))
            }
            AppLogger.error(TAG, "getDynamicLink:onSuccess:url:" + dlink!!)
            deepLink?.let {
                val uuid: String? = deepLink.getQueryParameter("emailId")

                if (uuid != null) {
                    val from: String =
                        AppServices.get().prefs().get(uuid)
                    AppLogger.error(TAG, "myLink:EMAIL:uuid:" + deepLink.getQueryParameter("emailId"))
                    AppLogger.error(TAG, "myLink:EMAIL:from" + from)
                    // Proceeds only when no login is stored yet, the UUID resolves to a non-empty
                    // address, and isSignInWithEmailLink returns true for the full link. The full
                    // link, not continueUrl, is passed on.
                    if (TextUtils.isEmpty((AppServices.get().prefs().get("login")))
                        && !TextUtils.isEmpty(from)
                        && FirebaseAuth.getInstance().isSignInWithEmailLink(dlink.toString())
                    ) {
                        // Signs in with the recovered address and the full link. Success ends in
                        // completeLogin with that address.
                        FirebaseAuth.getInstance().signInWithEmailLink(from, dlink.toString())
                            .addOnCompleteListener(object : OnCompleteListener<AuthResult> {
                                override fun onComplete(task: Task<AuthResult>) {
                                    if (task.isSuccessful) {

                                        AppLogger.log(
                                            TAG,
                                            "Successfully signed in with EMAIL link!"
                                        )

                                        val result: AuthResult? = task.result

                                        AppLogger.log(
                                            TAG,
                                            "Result:" + result
                                        )
                                        completeLogin(from)

                                    } else {
                                        // sign_in_email_fails is formatted with the address as its
                                        // argument. The log also appends Firebase's error text,
                                        // while the toast shows only the formatted message.
                                        val error = task.exception?.message
                                        val signinFails =
                                            getString(R.string.sign_in_email_fails)
                                        AppLogger.warn(
                                            TAG,
                                            String.format(signinFails, from) + error
                                        )
                                        Toast.makeText(
                                            this@LoginActivity,
                                            String.format(signinFails, from),
                                            Toast.LENGTH_SHORT
                                        ).show()
                                    }
                                }
                            })
                    }

                }

            }
        }
    }

    /**
     * saveToServer runs first and does nothing without a current user. With a user, the email
     * becomes the stored login that onCreate and handleDynamicLink test, the uid's identities load
     * with this activity as listener, and sync starts. Without a Firebase user nothing is stored.
     */
    private fun completeLogin(email: String) {
        saveToServer()
        if (FirebaseAuth.getInstance().currentUser != null) {
            val login: FirebaseUser? = FirebaseAuth.getInstance().currentUser
            val uidServer = login?.uid
            AppServices.get().prefs().put("login", email)
            AppServices.get().profiles().loadIdentities(uidServer, true, this)
            AppServices.get().sync().start()
        }
    }


    /**
     * Pops exactly one step and launches its screen with the bundle as arguments. An empty stack
     * means onboarding is done and the bundle is saved as the profile. For example, after
     * showOnboarding's five pushes, the sixth showStep call reaches saveProfile.
     */
    private fun showStep(bundle: Bundle?) {
        AppLogger.log(TAG, "showStep:" + screenStack!!.empty())
        if (!screenStack!!.empty()) {
            val step: LoginStep = screenStack!!.pop()
            AppLogger.log(TAG, "step:" + step)

            logProfileData(bundle!!)
            when (step) {
                LoginStep.ENTER_PHONE -> {
                    launchEnterPhone(bundle)
                }
                LoginStep.CARD_NAME -> {
                    launchEnterName(bundle)
                }
                LoginStep.CARD_PHOTO -> {
                    launchSelectPhoto(bundle)
                }
                LoginStep.CARD_PHONE -> {
                    launchEnterPhone(bundle)
                }
                LoginStep.CARD_TITLE_COMPANY -> {
                    launchEnterTitleCompany(bundle)
                }
                LoginStep.SIGN_IN_COMPLETE -> {
                    launchRegistrationComplete(bundle)
                }
                LoginStep.WAIT_EMAIL_VERIFICATION -> {
                    launchWaitEmail(bundle, false)
                }
                LoginStep.ENTER_EMAIL_MAGIC_LINK -> {
                    launchEnterEmail(bundle, false)
                }
                LoginStep.ENTER_EMAIL_RESET -> {
                    launchEnterEmail(bundle, true)
                }
                LoginStep.WAIT_EMAIL_VERIFICATION_RESET -> {
                    launchWaitEmail(bundle, true)
                }
                LoginStep.LOGIN_MAIN -> {
                    launchLoginMain(bundle)
                }
                LoginStep.LOGIN_SIGNIN_OPTIONS -> {
                    launchLoginOptions(bundle)
                }
                LoginStep.LOGIN_CREATE_SIGNUP -> {
                    launchLoginCreate(bundle, false)
                }
                LoginStep.LOGIN_CREATE_SIGNIN -> {
                    launchLoginCreate(bundle, true)
                }
                LoginStep.SHOW_HIHELLO_QR -> {
                    openShare(bundle)
                }
                else -> {
                }
            }
        } else {
            // The stack has run out, so the bundle now holds everything onboarding collected.
            AppLogger.log(TAG, "final step")

            if (bundle != null) {
                saveProfile(bundle)
            }
        }
    }

    /**
     * Sends ProfileMapper.toMap() to the profile repository under the Firebase uid. Nothing is
     * sent when no user is signed in.
     */
    private fun saveToServer() {
        if (FirebaseAuth.getInstance().currentUser != null) {
            AppLogger.log(TAG, "saveToServer:" + FirebaseAuth.getInstance().currentUser)
            val login: FirebaseUser? = FirebaseAuth.getInstance().currentUser
            val uidServer: String? = login?.uid
            AppServices.get().profiles().saveUserData(
                ProfileMapper.toMap(),
                uidServer
            )
        }

    }

    /**
     * Builds four ProfileEntry cards that share the same names and use the stored login as userId,
     * then saves them in one call. Empty optional fields are left unset rather than written as
     * empty strings. Nothing happens without a signed-in Firebase user.
     */
    private fun saveProfile(
        bundle: Bundle
    ) {

        logProfileData(bundle)

        val login: FirebaseUser? = FirebaseAuth.getInstance().currentUser

        if (login != null) {
            val profileList = ArrayList<ProfileEntry>()
            val uid: String = FirebaseAuth.getInstance().currentUser!!.uid
            val firstName: String? = bundle.getString("first_name_key")
            val lastName: String? = bundle.getString("last_name_key")
            val phone: String? = bundle.getString("phone_key")
            val photo: String? = bundle.getString("photo_key")
            val title: String? = bundle.getString("title_key")
            val company: String? = bundle.getString("company_key")
            val photoBitmap: Parcelable? = bundle.getParcelable("photo_bitmap_key")
            // as? gives null when photo_bitmap_key is missing or holds something other than a
            // Bitmap.
            val photoBitmapScaled: Bitmap? = photoBitmap as? Bitmap
            val userId: String = AppServices.get().prefs().get("login")

            AppLogger.log(TAG, "saveProfile bitmap:" + photoBitmapScaled)

            // Work card: sort order 2, kind 4, type 7. It is the only card that also takes the
            // title and company.
            val workEntry =
                ProfileEntry()
            workEntry.setFirstName(firstName)
            workEntry.setLastName(lastName)
            workEntry.initDefaults()
            workEntry.setLabel(this.getString(R.string.work))
            workEntry.setUserId(userId)
            workEntry.setSortOrder(2L)
            workEntry.setKind(4L)
            workEntry.setType(7)
            if (!TextUtils.isEmpty(phone)) {
                workEntry.setPhone(phone!!)
            }
            if (!TextUtils.isEmpty(photo)) {
                workEntry.setPhoto(photo!!)
            }
            if (!TextUtils.isEmpty(title)) {
                workEntry.setTitle(title!!)
            }
            if (!TextUtils.isEmpty(company)) {
                workEntry.setCompany(company!!)
            }
            profileList.add(workEntry)

            // Personal card: sort order 0, kind 3, type 5, with phone and photo.
            val personalEntry =
                ProfileEntry()
            personalEntry.setFirstName(firstName)
            personalEntry.setLastName(lastName)
            personalEntry.initDefaults()
            personalEntry.setLabel(this.getString(R.string.personal))
            personalEntry.setUserId(userId)
            personalEntry.setSortOrder(0L)
            personalEntry.setKind(3L)
            personalEntry.setType(5)
            if (!TextUtils.isEmpty(phone)) {
                personalEntry.setPhone(phone!!)
            }
            if (!TextUtils.isEmpty(photo)) {
                personalEntry.setPhoto(photo!!)
            }
            profileList.add(personalEntry)

            // Email card: sort order 2, kind 1, type 4. It gets the photo but never the phone.
            val emailEntry =
                ProfileEntry()
            emailEntry.setFirstName(firstName)
            emailEntry.setLastName(lastName)
            emailEntry.initDefaults()
            emailEntry.setLabel(this.getString(R.string.email))
            emailEntry.setUserId(userId)
            emailEntry.setSortOrder(2L)
            emailEntry.setKind(1L)
            emailEntry.setType(4)
            if (!TextUtils.isEmpty(photo)) {
                emailEntry.setPhoto(photo!!)
            }
            profileList.add(emailEntry)

            // Phone card: sort order 1, type 3, with phone and photo. Its kind, 2, is set after
            // those fields.
            val phoneEntry =
                ProfileEntry()
            phoneEntry.setFirstName(firstName)
            phoneEntry.setLastName(lastName)
            phoneEntry.initDefaults()
            phoneEntry.setLabel(this.getString(R.string.phone))
            phoneEntry.setUserId(userId)
            phoneEntry.setSortOrder(1L)
            phoneEntry.setType(3)

            if (!TextUtils.isEmpty(phone)) {
                phoneEntry.setPhone(phone!!)
            }
            if (!TextUtils.isEmpty(photo)) {
                phoneEntry.setPhoto(photo!!)
            }

            phoneEntry.setKind(2L)
            profileList.add(phoneEntry)

            // The progress shown here is hidden by either saveProfiles callback.
            showProgress()
            saveProfiles(profileList, uid, photoBitmapScaled, photo)


        }
    }

    /**
     * On success this reloads identities for the uid without a listener, opens the console with
     * identities_created true, starts sync and logs tutorial_complete. On failure it only hides
     * progress, so the last onboarding screen stays up.
     */
    private fun saveProfiles(
        profileList: java.util.ArrayList<ProfileEntry>,
        uid: String,
        photoBitmapScaled: Bitmap?,
        photo: String?
    ) {
        AppServices.get().profiles().saveProfiles(
            profileList,
            uid,
            photoBitmapScaled,
            photo,
            object : ResultListener<Void?> {
                override fun onIdentitiesLoaded(void: Void?) {
                    AppServices.get().profiles().loadIdentities(
                        uid,
                        true
                    )
                    hideProgress()

                    openMainConsole(true)
                    AppServices.get().sync().start()
                    logTutorialComplete()
                }

                override fun onIdentitiesFailed(e: Exception) {
                    hideProgress()
                }
            })

    }

    /**
     * Tags the login event as EMAIL whichever sign-in path led here, including Google and link
     * sign-ins through onIdentitiesLoaded.
     */
    private fun logLoginEvent() {
        AppServices.get().analytics()
            .logEvent("login", "EMAIL")

    }

    /**
     * Logged only after a successful createAccountWithEmail.
     */
    private fun logSignUpEvent() {
        AppServices.get().analytics()
            .logEvent("sign_up", "EMAIL")

    }

    /**
     * Logged each time the name screen is launched, which can happen again after back navigation
     * re-queues CARD_NAME.
     */
    private fun logTutorialBegin() {
        AppServices.get().analytics()
            .logEvent("tutorial_begin", null)
    }

    private fun logTutorialComplete() {
        AppServices.get().analytics().logEvent("tutorial_complete", null)
    }

    // Steps of the onboarding fragments are pushed back so they show again when moving forward
    override fun onBackPressed() {

        AppLogger.log(TAG, "onBackPressed:" + fragmentCount())

        // Each tag is checked on its own, so every attached fragment among these five pushes its
        // step. This happens before super.onBackPressed pops the container's history.
        if (hasFragment("profile_enter_name_fragment")) {
            screenStack!!.push(LoginStep.CARD_NAME)
        }

        if (hasFragment("onboard_enter_title_company_fragment")) {
            screenStack!!.push(LoginStep.CARD_TITLE_COMPANY)
        }

        if (hasFragment("profile_select_photo_fragment")) {
            screenStack!!.push(LoginStep.CARD_PHOTO)
        }

        if (hasFragment("onboard_enter_phone_fragment")) {
            screenStack!!.push(LoginStep.CARD_PHONE)
        }

        if (hasFragment("onboard_wait_email_link_fragment")) {
            screenStack!!.push(LoginStep.WAIT_EMAIL_VERIFICATION)
        }

        super.onBackPressed()
        // When no fragments remain after the back press, the activity finishes instead of showing
        // an empty container.
        if (fragmentCount() == 0) {
            finish()
        }
    }


    /**
     * Starts ShareActivity with the bundle. This activity stays underneath, and nothing is pushed
     * onto screenStack.
     */
    private fun openShare(options: Bundle) {
        startActivity(ShareActivity.newIntent(this, options))
    }

    /**
     * Used for both ENTER_PHONE and CARD_PHONE. The tag lets onBackPressed re-queue CARD_PHONE.
     */
    private fun launchEnterPhone(bundle: Bundle) {
        AppLogger.log(TAG, "launchEnterPhone")
        val cardPhoneFragment =
            EnterPhoneFragment()
        cardPhoneFragment.arguments = bundle
        replaceFragment(
            R.id.loginContainer,
            cardPhoneFragment,
            "onboard_enter_phone_fragment",
            null,
            false
        )

    }

    /**
     * The tag is what onBackPressed checks to re-queue CARD_TITLE_COMPANY.
     */
    private fun launchEnterTitleCompany(bundle: Bundle) {

        AppLogger.log(TAG, "launchEnterTitleCompany")
        val cardTitleCompanyFragment =
            EnterTitleCompanyFragment()
        cardTitleCompanyFragment.arguments = bundle
        replaceFragment(
            R.id.loginContainer,
            cardTitleCompanyFragment,
            "onboard_enter_title_company_fragment",
            null,
            false
        )

    }

    private fun launchLoginCreate(options: Bundle, signin: Boolean) {

        AppLogger.log(TAG, "launchLoginMain")
        val loginCreateFragment =
            LoginCreateFragment()
        // login_type is written into the same bundle object the caller passed. The sign-up path
        // does not remove a login_type left there earlier.
        if (signin) {
            options.putString("login_type", "Login")
        }
        loginCreateFragment.arguments = options
        replaceFragment(
            R.id.loginContainer,
            loginCreateFragment,
            "login_create_fragment",
            null,
            false
        )

    }

    /**
     * Shows the sign-in options, whose actions arrive through handleMagicLinkAction as sender 21.
     */
    private fun launchLoginOptions(options: Bundle) {

        AppLogger.log(TAG, "launchLoginMain")
        val loginOptionsFragment =
            LoginOptionsFragment()
        loginOptionsFragment.arguments = options
        replaceFragment(
            R.id.loginContainer,
            loginOptionsFragment,
            "login_options_fragment",
            null,
            false
        )

    }

    /**
     * Shows the first login screen, whose actions arrive through handleLoginOptionsAction as
     * sender 19.
     */
    private fun launchLoginMain(options: Bundle) {

        AppLogger.log(TAG, "launchLoginMain")
        val loginMainFragment =
            LoginMainFragment()
        loginMainFragment.arguments = options
        replaceFragment(
            R.id.loginContainer,
            loginMainFragment,
            "login_main_fragment",
            null,
            false
        )

    }

    /**
     * request_type is what sendEmailLink checks to send a reset mail instead of a sign-in link,
     * when the bundle comes back carrying it.
     */
    private fun launchEnterEmail(options: Bundle, isReset: Boolean) {

        AppLogger.log(TAG, "launchEnterEmail")

        val enterEmailFragment =
            EnterEmailFragment()
        if (isReset) {
            options.putString("request_type", "reset")
        }
        enterEmailFragment.arguments = options
        replaceFragment(
            R.id.loginContainer,
            enterEmailFragment,
            "onboard_enter_email_fragment",
            null,
            false
        )

    }

    /**
     * Marks reset waiting the same way, so a resend that returns this bundle takes the reset
     * branch of sendEmailLink.
     */
    private fun launchWaitEmail(options: Bundle, isReset: Boolean) {

        AppLogger.log(TAG, "launchEnterEmail")

        val waitEmailFragment =
            WaitEmailFragment()
        if (isReset) {
            options.putString("request_type", "reset")
        }
        waitEmailFragment.arguments = options
        replaceFragment(
            R.id.loginContainer,
            waitEmailFragment,
            "onboard_wait_email_link_fragment",
            null,
            false
        )

    }


    /**
     * First onboarding screen, shown when showOnboarding's SIGN_IN_COMPLETE step is popped.
     */
    private fun launchRegistrationComplete(bundle: Bundle) {
        val regCompFragment =
            RegistrationCompleteFragment()
        regCompFragment.arguments = bundle
        replaceFragment(
            R.id.loginContainer,
            regCompFragment,
            "registration_complete_fragment",
            null,
            false
        )

    }

    private fun launchEnterName(bundle: Bundle) {
        val enterNameFragment =
            EnterNameFragment()
        enterNameFragment.arguments = bundle
        replaceFragment(
            R.id.loginContainer,
            enterNameFragment,
            "profile_enter_name_fragment", null, false
        )
        // Logged after the fragment replace is requested, so each launch of the name screen counts
        // as a tutorial start.
        logTutorialBegin()
    }

    /**
     * Its tag is checked by onCreateContextMenu, onActivityResult and onBackPressed.
     */
    private fun launchSelectPhoto(bundle: Bundle) {
        val selectPhotoFragment =
            SelectPhotoFragment()
        selectPhotoFragment.arguments = bundle
        replaceFragment(
            R.id.loginContainer, selectPhotoFragment, "profile_select_photo_fragment", null,
            false
        )
    }

    override fun onStop() {
        super.onStop()
        AppLogger.log(TAG, "onStop")
    }

    override fun onDestroy() {
        super.onDestroy()
        AppLogger.log(TAG, "onDestroy")
    }

    companion object {

        /**
         * Also used by the listener objects and runnables in this package, so their log lines
         * share this tag.
         */
        val TAG = LoginActivity::class.java.simpleName

        // Logs the profile values collected so far
        fun logProfileData(result: Bundle) {
            // Called from showStep on each pop and again in saveProfile. It reads the keys
            // saveProfile uses, plus the stored login as the email.
            val firstName: String? = result.getString("first_name_key")
            val lastName: String? = result.getString("last_name_key")
            val phone: String? = result.getString("phone_key")
            val photo: String? = result.getString("photo_key")
            val photoBitmap: Parcelable? = result.getParcelable("photo_bitmap_key")
            val bitmap: Bitmap? = photoBitmap as? Bitmap
            val email: String = AppServices.get().prefs().get("login")
            AppLogger.log(TAG, "FIRST_NAME:" + firstName)
            AppLogger.log(TAG, "LAST_NAME:" + lastName)
            AppLogger.log(TAG, "FIELD_TYPE_PHONE:" + phone)
            AppLogger.log(TAG, "PHOTO:" + photo)
            AppLogger.log(TAG, "PHOTO bitmap:" + bitmap)
            AppLogger.log(TAG, "FIELD_TYPE_EMAIL:" + email)
        }
    }

}
