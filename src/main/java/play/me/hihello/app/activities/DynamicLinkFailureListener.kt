/*
 * Logs the failure of the dynamic-link lookup that LoginActivity starts in onStart, tagged with
 * that activity's log tag.
 */
package play.me.hihello.app.activities

import com.google.android.gms.tasks.OnFailureListener
import play.me.hihello.app.utils.AppLogger

internal object DynamicLinkFailureListener : OnFailureListener {
    override fun onFailure(e: Exception) {
        AppLogger.error(LoginActivity.TAG,"getDynamicLink:onFailure" +e.localizedMessage)

    }
}
