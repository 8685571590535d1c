/*
 * Logs the end of the Google sign-out that startGoogleSignIn runs, whether or not it succeeded.
 */
package play.me.hihello.app.activities

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import play.me.hihello.app.utils.AppLogger

internal object SignOutListener : OnCompleteListener<Void> {
    override fun onComplete(task: Task<Void>) {
        AppLogger.log(LoginActivity.TAG, "Sign out: complete")

    }
}
