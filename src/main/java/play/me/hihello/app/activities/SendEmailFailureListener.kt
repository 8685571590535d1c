/*
 * Logs a failed sign-in link send. The completion listener shows the toast to the user.
 */
package play.me.hihello.app.activities

import com.google.android.gms.tasks.OnFailureListener
import play.me.hihello.app.utils.AppLogger

internal object SendEmailFailureListener : OnFailureListener {
    override fun onFailure(e: Exception) {
        AppLogger.log(LoginActivity.TAG, "sendEmail:onFailure:" +e)

    }
}
