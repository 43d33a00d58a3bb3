/*
 * Starts a headless JS task service, either the tracking task or the message task, passing each
 * key-value pair as a string intent extra. On Android O and later the service is started as a
 * foreground service, otherwise as a plain service.
 */
package com.cydario.cydario.rn.headless;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.util.Pair;

import com.cydario.cydario.MainApplication;
import com.cydario.cydario.autotracking.HeadlessTrackingTask;
import com.facebook.react.HeadlessJsTaskService;

import java.util.List;

public class HeadlessTaskUtil {

    private static final String TAG = HeadlessTaskUtil.class.getSimpleName();

    public static void startHeadlessTrackingTask(List<Pair<String, String>> keyValuePairs) {
        startHeadlessTask(HeadlessTrackingTask.class, keyValuePairs);
    }

    /**
     * Starts a new HeadlessMessageTask service, which runs the "HeadlessMessageTask" JS task.
     */
    public static void startHeadlessMessageTask(List<Pair<String, String>> keyValuePairs) {
        startHeadlessTask(HeadlessMessageTask.class, keyValuePairs);
    }

    private static void startHeadlessTask(Class<?> serviceClass, List<Pair<String, String>> keyValuePairs) {
        Context context = MainApplication.getAppContext();
        Intent service = new Intent(context, serviceClass);
        // Pairs are applied in list order, so a repeated key keeps its last value.
        for (Pair<String, String> keyValuePair : keyValuePairs) {
            service.putExtra(keyValuePair.first, keyValuePair.second);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(service);
        } else {
            context.startService(service);
        }
        // HeadlessJsTaskService.acquireWakeLockNow takes the wake lock on the application context
        // right after each start request.
        HeadlessJsTaskService.acquireWakeLockNow(context);
    }


}
