/*
 * Shows the wait screen's resend option when the delay posted after a resent password-reset mail
 * ends.
 */
package play.me.hihello.app.activities

import androidx.fragment.app.Fragment
import play.me.hihello.app.fragments.WaitEmailFragment

internal class ResetWaitRunnable internal constructor(private val fragment: Fragment?) :
    Runnable {

    override fun run() {
        if (fragment != null) {
            (fragment as WaitEmailFragment).showResend()
        }
    }
}
