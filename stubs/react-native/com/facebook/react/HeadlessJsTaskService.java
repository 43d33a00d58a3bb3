// Stand-in for React Native's com.facebook.react.HeadlessJsTaskService. React Native's JS runtime and
// bridge cannot run on this JVM, so a headless task here makes sure the React context exists and
// then logs the task it would hand to JS.
package com.facebook.react;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.facebook.react.jstasks.HeadlessJsTaskConfig;

/**
 * A service that runs the headless JS task its subclass configures for each start command.
 */
public class HeadlessJsTaskService extends Service {

    private static final String TAG = "HeadlessJsTaskService";

    private static PowerManager.WakeLock sWakeLock;

    /**
     * The task to run for this intent, or null to run none.
     */
    protected HeadlessJsTaskConfig getTaskConfig(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        HeadlessJsTaskConfig taskConfig = getTaskConfig(intent);
        if (taskConfig != null) {
            startTask(taskConfig);
            return START_REDELIVER_INTENT;
        }
        return START_NOT_STICKY;
    }

    /**
     * Creates the React context when there is none yet, then runs the task. There is no JS to run
     * it in, so the task's key and data are logged.
     */
    protected void startTask(HeadlessJsTaskConfig taskConfig) {
        ReactInstanceManager reactInstanceManager = getReactNativeHost().getReactInstanceManager();
        if (reactInstanceManager.getCurrentReactContext() == null) {
            reactInstanceManager.createReactContextInBackground();
        }
        Log.i(TAG, "Running headless task " + taskConfig.getTaskKey() + " with data " + taskConfig.getData());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    protected ReactNativeHost getReactNativeHost() {
        return ((ReactApplication) getApplication()).getReactNativeHost();
    }

    /**
     * Takes a partial wake lock so the device stays awake until the task's service starts. The lock
     * is not reference counted and is taken only when none is held.
     */
    public static synchronized void acquireWakeLockNow(Context context) {
        if (sWakeLock == null || !sWakeLock.isHeld()) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            sWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, HeadlessJsTaskService.class.getCanonicalName());
            sWakeLock.setReferenceCounted(false);
            sWakeLock.acquire();
        }
    }
}
