/*
 * Runs a React Native headless JS task named "HeadlessTrackingTask" as an Android service and puts
 * that service in the foreground with a tracking notification. The start intent's extras become
 * the task data. Whether the intent asks for motion monitoring picks the notification title.
 * onStartCommand compares the app creation time from MainApplication with the current time: it
 * goes foreground at once or after a short delay. A delayed call is kept in mPendingForeground so
 * that onDestroy can still run it before teardown. Each lifecycle call is written to the app
 * logger and left as a Bugsnag breadcrumb tagged with a short instance id.
 */
package com.cydario.cydario.autotracking;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.NonNull;

import com.bugsnag.android.Bugsnag;
import com.cydario.cydario.MainApplication;
import com.facebook.react.HeadlessJsTaskService;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.jstasks.HeadlessJsTaskConfig;

public class HeadlessTrackingTask extends HeadlessJsTaskService
{
    private static final String TAG = HeadlessTrackingTask.class.getSimpleName();

    private static final int BACKGROUND_GEOLOCATION_NOTIFICATION_ID = 9942585;
    /**
     * Once the app is older than this, the foreground call is deferred by START_FOREGROUND_DELAY
     * instead of being made at once.
     */
    private static final long ALLOW_FOREGROUND_DELAY_APP_CREATED_AGE = 15 * 1000; // 15s
    private static final int START_FOREGROUND_DELAY = 800; // 0.8s

    /**
     * Built without a Looper argument, so it posts to the looper of the thread that creates the
     * service.
     */
    private final Handler mHandler = new Handler();
    /**
     * The posted delayed foreground call, or null when none is waiting; startForeground clears it
     * when it runs.
     */
    private Runnable mPendingForeground;

    @Override
    protected HeadlessJsTaskConfig getTaskConfig(final Intent intent) {
        // Task data comes only from the extras, so an intent with no extras yields no task config.
        final Bundle extras = intent.getExtras();
        if (extras != null) {
            return new HeadlessJsTaskConfig(
                    "HeadlessTrackingTask",
                    Arguments.fromBundle(extras),
                    0, // timeout in millis
                    true // allow foreground
            );
        }
        return null;
    }

    @Override
    public void onCreate() {
        MainApplication.getLogger().write("Service (HeadlessTask) Lifecycle | Id: " + this.getIdentifier() + " | onCreate()");
        Bugsnag.leaveBreadcrumb("HeadlessTT {" + this.getIdentifier() + "} onCreate()");
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        MainApplication.getLogger().write("Service (HeadlessTask) Lifecycle | Id: " + this.getIdentifier() + " | onStartCommand()");
        Bugsnag.leaveBreadcrumb("HeadlessTT{" + this.getIdentifier() + "} onStartCommand()");
        // The base class starts the JS task, and its result is returned unchanged; a result other
        // than START_REDELIVER_INTENT is only logged.
        final int startResult = super.onStartCommand(intent, flags, startId);
        if (startResult != Service.START_REDELIVER_INTENT) {
            Log.d(TAG, "Service (HeadlessTask) Lifecycle | Id: " + this.getIdentifier() + " | onStartCommand() - NOT START_REDELIVER_INTENT");
        }

        final boolean isMotionMonitoringIntent = isMotionMonitoringIntent(intent);
        // Example: app created at t=0 and command at t=20s gives 0 + 15000 < 20000, so the call is
        // scheduled 800 ms later; at t=10s it goes foreground immediately.
        if (MainApplication.getAppCreatedTime() + ALLOW_FOREGROUND_DELAY_APP_CREATED_AGE < System.currentTimeMillis()) {
            scheduleForeground(this, isMotionMonitoringIntent);
        } else {
            startForeground(this, isMotionMonitoringIntent);
        }
        return startResult;
    }

    @Override
    public IBinder onBind(Intent intent) {
        MainApplication.getLogger().write("Service (HeadlessTask) Lifecycle | Id: " + this.getIdentifier() + " | onBind()");
        Bugsnag.leaveBreadcrumb("HeadlessTT{" + this.getIdentifier() + "} onBind()");
        return super.onBind(intent);
    }

    @Override
    public void onDestroy() {
        MainApplication.getLogger().write("Service (HeadlessTask) Lifecycle | Id: " + this.getIdentifier() + " | onDestroy()");
        Bugsnag.leaveBreadcrumb("HeadlessTT{" + getIdentifier() + "} onDestroy()");
        super.onDestroy();
        try {
            // A service started with startForegroundService has to go foreground before it stops:
            // a delayed startForeground that is still pending runs now, and cannot run later.
            if (mPendingForeground != null) {
                mPendingForeground.run();
            }
            // The pending call has already run above, so clearing the queue stops it running a
            // second time after destruction.
            mHandler.removeCallbacksAndMessages(null);
            // stopForeground(true) also removes the notification, and is called only when the
            // system lists this class as a running foreground service.
            if (HeadlessTrackingTask.isForeground()) {
                stopForeground(true);
            }
        }
        catch (Exception e) {
            MainApplication.getLogger().writeError("HeadlessTrackingTask # onDestroy()", e);
            Bugsnag.notify(e);
        }
    }


    private boolean isMotionMonitoringIntent(@NonNull final Intent intent) {
        final Bundle extras = intent.getExtras();
        if (extras != null) {
            // Only this exact explicit_event value counts; a missing key gives null, which
            // equals() treats as false.
            return "initiate_motion_monitoring".equals(extras.getString("explicit_event"));
        } else {
            return false;
        }
    }


    private void scheduleForeground(final @NonNull Context context, final boolean isMotionMonitoring) {
        MainApplication.getLogger().write("Service (HeadlessTask) Lifecycle | Id: " + this.getIdentifier() + " | scheduleForeground()");
        mPendingForeground = () -> startForeground(context, isMotionMonitoring);
        mHandler.postDelayed(mPendingForeground, START_FOREGROUND_DELAY);
    }

    private void startForeground(final @NonNull Context context, final boolean isMotionMonitoring) {
        Bugsnag.leaveBreadcrumb("HeadlessTT{" + this.getIdentifier() + "} startForeground()");
        // Cleared before the notification is posted so that onDestroy does not run this call
        // again.
        mPendingForeground = null;
        Notification notification = NotificationUtil.buildNotificationHeadlessTrackingTask(context, isMotionMonitoring);
        // A fixed id means repeated calls replace the same notification rather than adding new
        // ones.
        startForeground(BACKGROUND_GEOLOCATION_NOTIFICATION_ID, notification);
    }

    private String getIdentifier() {
        // Java's % keeps the sign of the hash, so the id lies between -9999 and 9999; it only
        // labels log lines.
        return Integer.toString(this.hashCode() % 10000);
    }

    @SuppressWarnings("deprecation")
    private static boolean isForeground(){
        // Returns true if any entry reported by getRunningServices names this class and is marked
        // foreground.
        final ActivityManager manager = (ActivityManager) MainApplication.getAppContext().getSystemService(ACTIVITY_SERVICE);
        for(ActivityManager.RunningServiceInfo service: manager.getRunningServices(Integer.MAX_VALUE)) {
            if(HeadlessTrackingTask.class.getName().equals(service.service.getClassName()) && service.foreground) {
                return true;
            }
        }
        return false;
    }
}
