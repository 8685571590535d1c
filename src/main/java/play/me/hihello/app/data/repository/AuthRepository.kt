package play.me.hihello.app.data.repository

import android.app.Activity
import com.google.firebase.auth.AuthCredential
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.OAuthProvider
import play.me.hihello.app.data.models.GeneralCallResult
import play.me.hihello.app.data.provider.await

/** Sign-in: Success with the signed-in user (or the email a reset went to), Error with the sign-in service's exception. */
class AuthRepository(private val auth: FirebaseAuth) {

    suspend fun signIn(email: String, password: String): GeneralCallResult<FirebaseUser> =
        generalCall { auth.signInWithEmailAndPassword(email, password).await().user!! }

    suspend fun createAccount(email: String, password: String): GeneralCallResult<FirebaseUser> =
        generalCall { auth.createUserWithEmailAndPassword(email, password).await().user!! }

    suspend fun signInWithCredential(credential: AuthCredential): GeneralCallResult<FirebaseUser> =
        generalCall { auth.signInWithCredential(credential).await().user!! }

    /** Signs in through a provider's own sign-in page (Twitter), which [activity] starts. */
    suspend fun signInWithProvider(activity: Activity, provider: OAuthProvider): GeneralCallResult<FirebaseUser> =
        generalCall { auth.startActivityForSignInWithProvider(activity, provider).await().user!! }

    suspend fun sendPasswordReset(email: String): GeneralCallResult<String> =
        generalCall { auth.sendPasswordResetEmail(email).await(); email }

    fun signOut() = auth.signOut()
}
