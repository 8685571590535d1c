/*
 * Shows a notification for each incoming push message and reports each new push token to the
 * backend. A received message passes its data payload's "contactId" and "category" into a bundle,
 * and showNotification puts that bundle on an intent that opens MainActivity when the notification
 * is tapped. New tokens are sent with the current user id through FcmDataSource on a coroutine.
 * The companion's createNotificationChannel must run before a message without its own channel
 * arrives, or that notification has no channel to appear in.
 */
package play.me.hihello.app.data.service

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Bundle
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import play.me.hihello.app.data.repository.FcmDataSource
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject
import play.me.hihello.app.R
import play.me.hihello.app.data.provider.SessionDataProvider
import play.me.hihello.app.presentation.ui.main.MainActivity

class HiHelloFirebaseMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        // A key missing from the payload still goes into the bundle, with a null value.
        val data = bundleOf(
            "contactId" to message.data["contactId"],
            "category" to message.data["category"]
        )
        // Messages with only a data payload, or with a notification that names no channel, fall
        // back to the channel that createNotificationChannel creates.
        val channelId = message.notification?.channelId ?: getString(R.string.card_scan_transcription_notification_channel_id)
        showNotification(message.notification, data, channelId)
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        val dataSource: FcmDataSource by inject()
        val provider: SessionDataProvider by inject()
        // The user id is read once, when the token arrives, not when the coroutine runs.
        val userId = provider.getUserId()

        // The send runs on GlobalScope, so it is not tied to this service and may finish after
        // onNewToken returns.
        GlobalScope.launch {
            dataSource.sendToken(userId, token)
        }
    }

    private fun showNotification(
        notification: RemoteMessage.Notification?,
        data: Bundle,
        defaultChannelId: String
    ) {
        val intent = Intent(this, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // This drops any extras the intent already had, so MainActivity sees only contactId and
        // category.
        intent.replaceExtras(data)
        // With request code 0 every notification shares one PendingIntent, and FLAG_UPDATE_CURRENT
        // swaps in the newest message's extras.
        val pendingIntent =
            PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val notificationBuilder = NotificationCompat.Builder(this, defaultChannelId)
            .setSmallIcon(R.drawable.ic_small_logo)
            .setColor(ContextCompat.getColor(this, R.color.colorPrimary))
            .setContentTitle(notification?.title)
            .setContentText(notification?.body)
            .setAutoCancel(true)
            .setSound(defaultSoundUri)
            .setContentIntent(pendingIntent)

        with(NotificationManagerCompat.from(applicationContext)) {
            // id = 0 so that we can only have one notification at a time
            notify(0, notificationBuilder.build())
        }
    }

    companion object {
        /** The channel that messages naming none are shown in; the app creates it at start. */
        fun createNotificationChannel(context: Context) = NotificationManagerCompat.from(context).createNotificationChannel(
            NotificationChannelCompat.Builder(context.getString(R.string.card_scan_transcription_notification_channel_id), NotificationManagerCompat.IMPORTANCE_DEFAULT)
                .setName(context.getString(R.string.card_scan_notification_channel_name)).build()
        )
    }
}
