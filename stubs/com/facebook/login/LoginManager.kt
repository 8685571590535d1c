// Stand-in for the Facebook SDK's LoginManager (com.facebook.login). The login screen is the
// system's account chooser for Facebook accounts; the chosen account's name
// (AccountManager.KEY_ACCOUNT_NAME in the result) is the access token. A cancelled chooser calls
// onCancel, a result without an account onError.
package com.facebook.login

import android.accounts.AccountManager
import android.app.Activity
import android.content.Intent
import androidx.fragment.app.Fragment
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException

class LoginResult(val accessToken: AccessToken)

class LoginManager private constructor() {

    private val callbacks = mutableMapOf<CallbackManager, FacebookCallback<LoginResult>>()

    fun registerCallback(callbackManager: CallbackManager, callback: FacebookCallback<LoginResult>) {
        callbacks[callbackManager] = callback
    }

    fun unregisterCallback(callbackManager: CallbackManager) {
        callbacks.remove(callbackManager)
    }

    fun logInWithReadPermissions(fragment: Fragment, permissions: Collection<String>) = fragment.startActivityForResult(
        AccountManager.newChooseAccountIntent(null, null, arrayOf("com.facebook.auth.login"), null, null, null, null), REQUEST_CODE)

    internal fun onActivityResult(callbackManager: CallbackManager, resultCode: Int, data: Intent?): Boolean {
        val callback = callbacks[callbackManager] ?: return false
        val account = data?.getStringExtra(AccountManager.KEY_ACCOUNT_NAME)
        when {
            resultCode == Activity.RESULT_CANCELED -> callback.onCancel()
            account == null -> callback.onError(FacebookException("No account was chosen"))
            else -> callback.onSuccess(LoginResult(AccessToken(account)))
        }
        return true
    }

    companion object {
        /** The SDK's request code for its login screen. */
        const val REQUEST_CODE = 64206

        private val instance = LoginManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
