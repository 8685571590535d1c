/*
 * Logs a successful sign-in link send. The completion listener makes the screen change.
 */
package play.me.hihello.app.activities

import com.google.android.gms.tasks.OnSuccessListener
import play.me.hihello.app.utils.AppLogger

internal object SendEmailSuccessListener : OnSuccessListener<Void> {
    override fun onSuccess(result: Void?) {
        AppLogger.log(LoginActivity.TAG, "sendEmail:onSuccess:" +result)

    }
}
