/*
 * Opens the privacy policy link from the intro screen.
 */
package play.me.hihello.app.presentation.ui.intro

import android.content.Context
import androidx.lifecycle.ViewModel
import play.me.hihello.app.R
import play.me.hihello.app.presentation.ui.welcome.openLink

class IntroViewModel(private val context: Context) : ViewModel() {

    fun openPrivacyPolicy() = context.openLink(R.string.privacy_policy_url)
}
