// Stand-in for Google Sign-In (play-services-auth), a sign-in service that can't run here. Its
// sign-in intent is the system's account chooser for Google accounts; the chosen account
// (AccountManager.KEY_ACCOUNT_NAME in the result) is the signed-in account, and its name is the ID
// token that the Firebase Auth stand-in takes. A result may also carry the profile's "givenName",
// "familyName" and "photoUrl". No account in the result is a cancelled sign-in (ApiException 12501).
package com.google.android.gms.auth.api.signin

import android.accounts.AccountManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class GoogleSignInOptions private constructor() {

    class Builder(options: GoogleSignInOptions) {
        fun requestIdToken(serverClientId: String) = this

        fun requestEmail() = this

        fun build() = GoogleSignInOptions()
    }

    companion object {
        @JvmField
        val DEFAULT_SIGN_IN = GoogleSignInOptions()
    }
}

class GoogleSignInClient internal constructor() {
    val signInIntent: Intent
        get() = AccountManager.newChooseAccountIntent(null, null, arrayOf("com.google"), null, null, null, null)
}

class GoogleSignInAccount internal constructor(
    val email: String,
    val idToken: String,
    val givenName: String?,
    val familyName: String?,
    val photoUrl: Uri?
)

object GoogleSignIn {
    @JvmStatic
    fun getClient(context: Context, options: GoogleSignInOptions) = GoogleSignInClient()

    @JvmStatic
    fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> {
        val name = data?.getStringExtra(AccountManager.KEY_ACCOUNT_NAME)
            ?: return Tasks.forException(ApiException(Status(12501, "Sign-in cancelled")))
        return Tasks.forResult(GoogleSignInAccount(name, name, data.getStringExtra("givenName"),
            data.getStringExtra("familyName"), data.getStringExtra("photoUrl")?.let(Uri::parse)))
    }
}
