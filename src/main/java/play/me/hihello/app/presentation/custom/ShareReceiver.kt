/*
 * Logs a share event when the system reports which target the user chose for a share. Each extra
 * that is a ComponentName is tracked, with the chosen app's package name and the intent's
 * "IntentIdentityIdKey" string.
 */
package play.me.hihello.app.presentation.custom

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import org.koin.core.context.GlobalContext
import play.me.hihello.app.data.provider.EventTracker

class ShareReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        val eventTracker: EventTracker by GlobalContext.get().inject()
        intent?.extras?.keySet()?.forEach {
            val extra = intent.extras?.get(it)
            if (extra is ComponentName) {
                // apply sets fields on the single SHARE_INTENT instance, so every tracked event
                // reuses and overwrites that one object.
                eventTracker.trackEvent(EventTracker.ShareEvent.SHARE_INTENT.apply {
                    identityId = intent.getStringExtra("IntentIdentityIdKey")
                    packageName = extra.packageName
                })
            }
        }
    }
}
