/*
 * Builds ongoing, low-importance notifications for two foreground uses: beacon monitoring and the
 * headless tracking task. Both go through buildNotification. On Android O and later it registers
 * the channel, then builds against it. On older versions it uses the channel-less builder with
 * minimum priority. Tapping the notification opens MainActivity, except on the beacon channel,
 * where the tap sends a broadcast to NotificationReceiver.
 */
package com.cydario.cydario.autotracking;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cydario.cydario.MainActivity;
import com.cydario.cydario.R;
import com.cydario.cydario.util.notification.NotificationReceiver;

public class NotificationUtil {
    /**
     * Package-visible, and also compared in getIntent to choose the broadcast tap action for
     * beacon notifications.
     */
    static final String ALTBEACON_NOTIFICATION_CHANNEL_ID = "com.cydario.cydario.AltBeacon";
    private static final String CYDARIO_GREEN = "#00A380";

    static Notification buildNotificationAltBeacon(Context context) {
        return buildNotification(
                context,
                ALTBEACON_NOTIFICATION_CHANNEL_ID,
                "iBeacon Monitoring",
                NotificationManager.IMPORTANCE_LOW,
                context.getString(R.string.altbeacon_notification_title),
                context.getString(R.string.altbeacon_notification_text)
        );
    }

    static Notification buildNotificationHeadlessTrackingTask(final @NonNull Context context, final boolean isMotionMonitoring) {
        return buildNotification(
                context,
                context.getPackageName() + "TSLocationManager",
                "Cydario",
                NotificationManager.IMPORTANCE_LOW,
                isMotionMonitoring ?
                        context.getString(R.string.headless_tracking_task_notification_title_monitoring)
                        :
                        context.getString(R.string.headless_tracking_task_notification_title_tracking),
                null // no subtitle
        );
    }

    private static Notification buildNotification(
            @NonNull final Context context,
            @NonNull final String channelId,
            @NonNull final String channelName,
            final int channelImportance,
            @Nullable final String title,
            @Nullable final String text) {
        final Intent notificationIntent = new Intent(context, MainActivity.class);
        // With SINGLE_TOP, an already-top MainActivity is reused instead of a new instance being
        // stacked on it.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    channelId,
                    channelName,
                    channelImportance);
            channel.setLightColor(Color.WHITE);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
            Notification.Builder builder = new Notification.Builder(context, channelId)
                    .setOngoing(true)
                    .setAutoCancel(false)
                    .setContentIntent(getIntent(context, channelId, notificationIntent))
                    .setContentTitle(title)
                    .setSmallIcon(R.mipmap.ic_notification)
                    .setColor(Color.parseColor(CYDARIO_GREEN));

            // A null text leaves the notification with a title only.
            if (text != null) {
                builder.setContentText(text);
            }

            notification = builder.build();
        } else {
            // The pre-O path has no channel: PRIORITY_MIN plays the role of the low importance,
            // the PendingIntent flags are 0, and the text argument is never set.
            notification = new Notification.Builder(context)
                    .setOngoing(true)
                    .setAutoCancel(false)
                    .setContentIntent(PendingIntent.getActivity(context, 0, notificationIntent, 0))
                    .setContentTitle(title)
                    .setSmallIcon(R.mipmap.ic_notification)
                    .setColor(Color.parseColor(CYDARIO_GREEN))
                    .setPriority(Notification.PRIORITY_MIN)
                    .build();
        }

        return notification;
    }

    private static PendingIntent getIntent(@NonNull Context context,
                                           @NonNull String channelId,
                                           @NonNull Intent notificationIntent) {
        if (ALTBEACON_NOTIFICATION_CHANNEL_ID.equals(channelId)) {
            final Intent broadcastIntent = new Intent(context, NotificationReceiver.class);
            // Request code 1, against 0 for the activity intent, keeps the two PendingIntents
            // distinct; FLAG_UPDATE_CURRENT refreshes an existing one instead of reusing stale
            // extras.
            return PendingIntent.getBroadcast(context, 1, broadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }

        // FLAG_IMMUTABLE stops receivers of this PendingIntent from altering the wrapped activity
        // intent.
        return PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
    }
}
