// Stand-in for the Facebook SDK's login (com.facebook), a sign-in service that can't run here; see
// login/LoginManager.kt. A callback manager hands the login screen's result to the callback that
// LoginManager registered with it.
package com.facebook

import android.content.Intent
import com.facebook.login.LoginManager

class FacebookException(message: String) : RuntimeException(message)

/** The access token of a Facebook login; the Firebase Auth stand-in takes it as naming the account. */
class AccessToken(val token: String)

interface FacebookCallback<R> {
    fun onSuccess(result: R)

    fun onCancel()

    fun onError(error: FacebookException)
}

interface CallbackManager {
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean

    object Factory {
        @JvmStatic
        fun create(): CallbackManager = object : CallbackManager {
            override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) =
                requestCode == LoginManager.REQUEST_CODE && LoginManager.getInstance().onActivityResult(this, resultCode, data)
        }
    }
}
