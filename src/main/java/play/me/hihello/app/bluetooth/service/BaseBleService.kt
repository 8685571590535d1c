package play.me.hihello.app.bluetooth.service

import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import org.greenrobot.eventbus.Subscribe
import play.me.hihello.app.R
import play.me.hihello.app.di.ServiceLocator

/**
 * Base of the Bluetooth services: each runs in the foreground (API 26+, with a silent notification
 * on the channel that [createNotificationChannel] makes) and hears the event bus in [onEvent].
 */
abstract class BaseBleService : Service() {

    override fun onCreate() {
        super.onCreate()
        ServiceLocator.eventBus().register(this)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = createNotificationChannel(getString(R.string.nearby_channel_name))
            startForeground(javaClass.name.hashCode(), NotificationCompat.Builder(this, channel)
                .setSmallIcon(R.drawable.ic_nearby_24dp).setContentTitle(getString(R.string.nearby_notification)).build())
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        ServiceLocator.eventBus().unregister(this)
    }

    override fun onBind(intent: Intent): IBinder? = null

    @Subscribe
    open fun onEvent(event: Any) {
    }

    /** Creates the notification channel [channelName] and answers its id. */
    abstract fun createNotificationChannel(channelName: String): String
}
