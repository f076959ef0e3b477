/*
 * Turns each incoming push message that has both a title and a body into a system notification.
 * The tap target depends on the login session and on the message data. Each notification gets its
 * own id, which is also the PendingIntent request code. On Oreo and later the channel is created
 * before the notification is posted.
 */
package id.allatro.android.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import android.support.v4.app.NotificationCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import id.allatro.android.R
import id.allatro.android.activities.auth.LoginActivity
import id.allatro.android.activities.orders.OrderDetailsActivity
import id.allatro.android.core.Session

import java.util.Date

class FirebaseCloudMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage?) {

        // Messages without a notification part, or with a blank title or body, are dropped and
        // nothing is shown.
        if (remoteMessage!!.notification?.title.isNullOrBlank() || remoteMessage.notification?.body.isNullOrBlank()) return

        val messageBody = remoteMessage.notification?.body
        val title = remoteMessage.notification?.title
        val data = remoteMessage.data

        val intent = if (!Session.isAuthenticated(this)) {
            Intent(this, LoginActivity::class.java)
        } else if (!data.isEmpty()) {
            // The id value must parse as an Int, since toInt throws on anything else;
            // OrderDetailsActivity receives it as an Int extra named id.
            if (data.keys.contains("id")) {
                val orderIntent = Intent(this, OrderDetailsActivity::class.java)
                orderIntent.putExtra("id", data["id"]!!.toInt())
                orderIntent
            } else {
                // Authenticated messages without an id get an empty Intent, which names no
                // activity to open.
                Intent()
            }
        } else {
            Intent()
        }

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Current millis truncated to Int, so messages seldom replace each other's notification.
        // The notification id is also the PendingIntent's request code, so each message keeps its own intent.
        val notificationId = Date().time.toInt()
        // Truncation keeps the low 32 bits of the millis, so 4,294,967,297 ms becomes id 1.
        // FLAG_ONE_SHOT lets this pending intent fire only once.
        val pendingIntent = PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_ONE_SHOT)

        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val notificationBuilder = NotificationCompat.Builder(this)
            .setSmallIcon(R.drawable.notif_icon)
            .setContentTitle(title)
            .setColor(0x2263A5)
            .setContentText(messageBody)
            .setSound(defaultSoundUri)
            .setStyle(NotificationCompat.BigTextStyle().bigText(messageBody))
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pendingIntent)
            .setChannelId("Allatro")

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Uses the same id as setChannelId above, so the notification lands in this channel;
            // creating a channel that already exists does not add a second one.
            val channel = NotificationChannel("Allatro",
                "Allatro",
                NotificationManager.IMPORTANCE_DEFAULT)
            notificationManager.createNotificationChannel(channel)
        }

        notificationManager.notify(notificationId, notificationBuilder.build())
    }
}
