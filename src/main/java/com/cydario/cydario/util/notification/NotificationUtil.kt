/*
 * Builds the app's ongoing notifications for iBeacon monitoring and for headless tracking or
 * message tasks, all through one private builder. That builder registers the channel with
 * NotificationManager before it builds the notification. Each public builder only picks a channel
 * id, a channel name, low importance and a title. The shared builder then adds a tap action chosen
 * by channel id, so the iBeacon notification fires a broadcast while all the others open
 * MainActivity.
 */
package com.cydario.cydario.util.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import com.cydario.cydario.MainActivity
import com.cydario.cydario.R

object NotificationUtil {
    /**
     * Public, and compared by value in getIntent, so any notification built on this channel id
     * gets the broadcast tap action instead of opening MainActivity.
     */
    const val ALTBEACON_NOTIFICATION_CHANNEL_ID = "com.cydario.cydario.AltBeacon"
    private const val HEADLESS_MESSAGE_NOTIFICATION_CHANNEL_ID =
        "com.cydario.cydario.HeadlessMessage"
    private const val ALTBEACON_NOTIFICATION_CHANNEL_NAME = "iBeacon Monitoring"
    private const val GENERIC_NOTIFICATION_CHANNEL_NAME = "Cydario"

    private const val CYDARIO_GREEN = "#00A380"


    fun buildNotificationAltBeacon(context: Context): Notification {
        return buildNotification(
            context,
            ALTBEACON_NOTIFICATION_CHANNEL_ID,
            ALTBEACON_NOTIFICATION_CHANNEL_NAME,
            NotificationManager.IMPORTANCE_LOW,
            context.getString(R.string.altbeacon_notification_title),
            context.getString(R.string.altbeacon_notification_text)
        )
    }

    fun buildNotificationHeadlessTrackingTask(
        context: Context,
        isMotionMonitoring: Boolean
    ): Notification {
        // Appended with no separator: a package named a.b yields the channel id
        // a.bTSLocationManager.
        val notificationChannelId =
            context.packageName + "TSLocationManager"

        val notificationTitle = if (isMotionMonitoring)
            context.getString(R.string.headless_tracking_task_notification_title_monitoring)
        else
            context.getString(R.string.headless_tracking_task_notification_title_tracking)

        return buildNotification(
            context,
            notificationChannelId,
            GENERIC_NOTIFICATION_CHANNEL_NAME,
            NotificationManager.IMPORTANCE_LOW,
            notificationTitle, null
        )
    }

    fun buildNotificationHeadlessMessageTask(
        context: Context,
    ): Notification {
        return buildNotification(
            context,
            HEADLESS_MESSAGE_NOTIFICATION_CHANNEL_ID,
            GENERIC_NOTIFICATION_CHANNEL_NAME,
            NotificationManager.IMPORTANCE_LOW,
            "",
            null
        )
    }


    /**
     * A null text leaves the content line unset. The notification is always marked ongoing and has
     * no auto-cancel, so tapping it does not remove it.
     */
    private fun buildNotification(
        context: Context,
        channelId: String,
        channelName: String,
        channelImportance: Int,
        title: String,
        text: String?
    ): Notification {

        val notificationIntent = Intent(context, MainActivity::class.java)

        // SINGLE_TOP makes a tap reuse MainActivity when it is already on top of its task, instead
        // of stacking a second copy.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)

        val notificationChannel =
            NotificationChannel(channelId, channelName, channelImportance)

        notificationChannel.lightColor = Color.WHITE
        notificationChannel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE

        val manager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // This runs on every build. Android does not duplicate a channel whose id already exists,
        // so repeated builds reuse the same channel.
        manager.createNotificationChannel(notificationChannel)


        val builder: Notification.Builder = Notification.Builder(context, channelId)
            .setOngoing(true)
            .setAutoCancel(false)
            .setContentIntent(getIntent(context, channelId, notificationIntent))
            .setContentTitle(title)
            .setSmallIcon(R.mipmap.ic_notification)
            .setColor(Color.parseColor(CYDARIO_GREEN))

        text?.let {
            builder.setContentText(text)
        }

        return builder.build()
    }


    // The iBeacon notification goes to NotificationReceiver; all others open MainActivity
    private fun getIntent(
        context: Context,
        channelId: String,
        notificationIntent: Intent
    ): PendingIntent {

        // Exact string match on the channel id. The broadcast uses request code 1 and the activity
        // uses request code 0. Both are immutable, because recent Android versions require an
        // explicit mutability flag.
        if (ALTBEACON_NOTIFICATION_CHANNEL_ID == channelId) {
            return PendingIntent.getBroadcast(
                context,
                1,
                Intent(context, NotificationReceiver::class.java),
                PendingIntent.FLAG_IMMUTABLE
            )
        }

        return PendingIntent.getActivity(
            context,
            0,
            notificationIntent,
            PendingIntent.FLAG_IMMUTABLE
        )
    }

}
