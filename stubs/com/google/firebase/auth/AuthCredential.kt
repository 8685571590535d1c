// Stand-in for Firebase Authentication's credentials and providers (see FirebaseAuth.kt): email and
// password, Google, Facebook, and the OAuth provider that signs in with Twitter.
package com.google.firebase.auth

open class AuthCredential internal constructor(val provider: String, internal val token: String)

internal class EmailAuthCredential(val email: String, val password: String) : AuthCredential(EmailAuthProvider.PROVIDER_ID, email)

internal class ProviderCredential(provider: String, token: String) : AuthCredential(provider, token)

object EmailAuthProvider {
    const val PROVIDER_ID = "password"

    @JvmStatic
    fun getCredential(email: String, password: String): AuthCredential = EmailAuthCredential(email, password)
}

object GoogleAuthProvider {
    const val PROVIDER_ID = "google.com"

    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?): AuthCredential =
        ProviderCredential(PROVIDER_ID, idToken ?: accessToken.orEmpty())
}

object FacebookAuthProvider {
    const val PROVIDER_ID = "facebook.com"

    @JvmStatic
    fun getCredential(accessToken: String): AuthCredential = ProviderCredential(PROVIDER_ID, accessToken)
}

class OAuthProvider private constructor(val providerId: String, internal val loginHint: String?) {

    class Builder internal constructor(private val providerId: String) {
        private var loginHint: String? = null

        /**
         * Only the "login_hint" parameter is kept and any other name is ignored, whereas Firebase
         * passes every custom parameter on to the provider's sign-in page.
         */
        fun addCustomParameter(name: String, value: String): Builder = apply { if (name == "login_hint") loginHint = value }

        fun build() = OAuthProvider(providerId, loginHint)
    }

    companion object {
        @JvmStatic
        fun newBuilder(providerId: String) = Builder(providerId)
    }
}
