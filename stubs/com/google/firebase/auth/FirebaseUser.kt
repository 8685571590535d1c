// Stand-in for Firebase Authentication's FirebaseUser and GetTokenResult (see FirebaseAuth.kt).
// The ID token is "<uid>:<email>": the server replacement (stubs/backend) takes the user from it
// as the real server takes it from a signed token.
package com.google.firebase.auth

import android.os.SystemClock
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseUser internal constructor(
    private val auth: FirebaseAuth,
    val uid: String,
    val email: String?,
    internal val password: String?
) {
    internal var signedInAt = 0L

    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> = Tasks.forResult(GetTokenResult("$uid:${email.orEmpty()}"))

    /** As Firebase does, deleting needs a sign-in within the last five minutes. */
    fun delete(): Task<Void> {
        if (SystemClock.elapsedRealtime() - signedInAt > RECENT_LOGIN_MILLIS) {
            return Tasks.forException(FirebaseAuthRecentLoginRequiredException("ERROR_REQUIRES_RECENT_LOGIN", "This operation requires a recent log-in."))
        }
        auth.remove(this)
        return Tasks.forResult(null)
    }

    fun reauthenticate(credential: AuthCredential): Task<Void> {
        if (credential is EmailAuthCredential && (credential.email != email || credential.password != password)) {
            return Tasks.forException(FirebaseAuthInvalidCredentialsException("ERROR_WRONG_PASSWORD", "The password is invalid."))
        }
        signedInAt = SystemClock.elapsedRealtime()
        return Tasks.forResult(null)
    }

    private companion object {
        const val RECENT_LOGIN_MILLIS = 5 * 60 * 1000L
    }
}

class GetTokenResult(val token: String?)
