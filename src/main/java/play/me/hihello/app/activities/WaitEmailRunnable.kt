/*
 * Shows the wait screen's resend option when the delay after a resent sign-in link ends, if that
 * fragment was found.
 */
package play.me.hihello.app.activities

import androidx.fragment.app.Fragment
import play.me.hihello.app.fragments.WaitEmailFragment

internal class WaitEmailRunnable internal constructor(private val fragment: Fragment?) :
    Runnable {

    override fun run() {
        if (fragment != null) {
            (fragment as WaitEmailFragment).showResend()
        }
    }
}
