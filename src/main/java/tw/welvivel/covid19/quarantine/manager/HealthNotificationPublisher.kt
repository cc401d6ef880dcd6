/*
 * Receives the alarm broadcasts that ReportNotificationManager schedules and shows a health-report
 * reminder. The intent's message extra supplies the text, and its ID extra picks the notification
 * slot to replace. Tapping the notification opens MainActivity. When the broadcast carries ID 1,
 * the receiver asks ReportNotificationManager to work out the next batch of alarms.
 */
package tw.welvivel.covid19.quarantine.manager

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import tw.welvivel.covid19.quarantine.R
import tw.welvivel.covid19.quarantine.activity.MainActivity

class HealthNotificationPublisher : BroadcastReceiver() {

    companion object {

        private const val NOTIFICATION_CHANNEL_ID = "health_report_channel"

        const val EXTRA_NOTIFICATION_ID = "EXTRA_NOTIFICATION_ID"
        const val EXTRA_NOTIFICATION_MESSAGE = "EXTRA_NOTIFICATION_MESSAGE"
    }

    override fun onReceive(context: Context, intent: Intent) {

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notificationTitle = context.getString(R.string.health_report_notification_title)
        val notificationMessage = intent.getStringExtra(EXTRA_NOTIFICATION_MESSAGE) ?: context.getString(R.string.health_report_notification_default)
        // Notification channels exist only from API 26. Creating a channel whose ID already exists
        // does not add a second one, so this runs on every broadcast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            val channel = NotificationChannel(
                NOTIFICATION_CHANNEL_ID,
                notificationTitle,
                NotificationManager.IMPORTANCE_DEFAULT
            )

            notificationManager.createNotificationChannel(channel)

        }

        // The scheduled batch uses IDs 1 to 5, and a missing extra gives 0. A new notification
        // replaces any earlier one with the same ID rather than stacking beside it.
        val notificationId = intent.getIntExtra(EXTRA_NOTIFICATION_ID, 0)
        notificationManager.notify(notificationId, getNotification(context, notificationTitle, notificationMessage))

        // The first reminder of a batch reschedules the next batch
        if (notificationId == 1) {
            ReportNotificationManager.updateNotificationSchedule()
        }
    }

    private fun getNotification(context: Context, titleText: String, messageText: String): Notification {

        val bigStyle = NotificationCompat.BigTextStyle()
            .setBigContentTitle(titleText)
            .bigText(messageText)

        val intent = Intent(context, MainActivity::class.java)

        // Request code 0 with FLAG_CANCEL_CURRENT cancels any earlier PendingIntent for this same
        // MainActivity intent and builds a fresh one.
        val contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT)

        // Auto-cancel removes the reminder once it is tapped. DEFAULT_ALL adds the default sound,
        // vibration and lights, and public visibility shows the full text on the lock screen.
        return NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
            .setStyle(bigStyle)
            .setContentTitle(titleText)
            .setContentText(messageText)
            .setColor(ContextCompat.getColor(context, R.color.primary))
            .setSmallIcon(R.drawable.ic_notification_quarantine)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setOngoing(false)
            .setAutoCancel(true)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setContentIntent(contentIntent)
            .build()
    }
}
