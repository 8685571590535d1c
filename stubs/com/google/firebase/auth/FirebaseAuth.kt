// Stand-in for Firebase Authentication (com.google.firebase.auth), which can't run here: accounts
// live in this process's memory. Email accounts have a real password check; a provider's credential
// is accepted as given (its token names the provider account). Password-reset emails are recorded.
package com.google.firebase.auth

import android.app.Activity
import android.os.SystemClock
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseAuth private constructor() {

    private val emailUsers = mutableMapOf<String, FirebaseUser>()
    private val providerUsers = mutableMapOf<String, FirebaseUser>()

    /** The addresses that asked for a password reset, oldest first. */
    val passwordResetEmails = mutableListOf<String>()

    var currentUser: FirebaseUser? = null
        private set

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        val user = emailUsers[email.lowercase()]
            ?: return Tasks.forException(FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND", "There is no user with this email."))
        if (user.password != password) {
            return Tasks.forException(FirebaseAuthInvalidCredentialsException("ERROR_WRONG_PASSWORD", "The password is invalid."))
        }
        return signIn(user)
    }

    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        val key = email.lowercase()
        if (emailUsers.containsKey(key)) {
            return Tasks.forException(FirebaseAuthUserCollisionException("ERROR_EMAIL_ALREADY_IN_USE", "The email address is already in use."))
        }
        val user = FirebaseUser(this, newUid(), email, password)
        emailUsers[key] = user
        return signIn(user)
    }

    fun sendPasswordResetEmail(email: String): Task<Void> {
        if (!emailUsers.containsKey(email.lowercase())) {
            return Tasks.forException(FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND", "There is no user with this email."))
        }
        passwordResetEmails.add(email)
        return Tasks.forResult(null)
    }

    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> {
        if (credential is EmailAuthCredential) return signInWithEmailAndPassword(credential.email, credential.password)
        val user = providerUsers.getOrPut("${credential.provider}/${credential.token}") {
            FirebaseUser(this, newUid(), credential.token.takeIf { it.contains('@') }, null)
        }
        return signIn(user)
    }

    /** The provider's page can't be shown here: signs in the account its "login_hint" names. */
    fun startActivityForSignInWithProvider(activity: Activity, provider: OAuthProvider): Task<AuthResult> =
        signInWithCredential(ProviderCredential(provider.providerId, provider.loginHint ?: provider.providerId))

    fun signOut() {
        currentUser = null
    }

    internal fun remove(user: FirebaseUser) {
        emailUsers.values.remove(user)
        providerUsers.values.remove(user)
        if (currentUser == user) currentUser = null
    }

    private fun signIn(user: FirebaseUser): Task<AuthResult> {
        user.signedInAt = SystemClock.elapsedRealtime()
        currentUser = user
        return Tasks.forResult(object : AuthResult {
            override val user = user
        })
    }

    private fun newUid() = UUID.randomUUID().toString().replace("-", "").take(20)

    companion object {
        private var instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance

        /** Forgets every account and the current user; the tests' server rule calls it between tests. */
        internal fun reset() {
            instance = FirebaseAuth()
        }
    }
}

/** Stand-in for Firebase's AuthResult: the user that signed in. */
interface AuthResult {
    val user: FirebaseUser?
}
