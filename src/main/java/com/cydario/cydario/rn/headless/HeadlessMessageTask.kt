/*
 * Runs the "HeadlessMessageTask" JavaScript task as a foreground service. Each start command runs
 * the task and then posts the foreground notification. Destroying the service removes that
 * notification.
 */
package com.cydario.cydario.rn.headless

import android.content.Intent

import com.cydario.cydario.util.notification.NotificationUtil
import com.facebook.react.HeadlessJsTaskService
import com.facebook.react.bridge.Arguments
import com.facebook.react.jstasks.HeadlessJsTaskConfig

/**
 * Headless JS service that runs the "HeadlessMessageTask" JS task with the message extras and
 * keeps itself in the foreground while it runs.
 */
class HeadlessMessageTask : HeadlessJsTaskService() {

    override fun getTaskConfig(intent: Intent?): HeadlessJsTaskConfig? {
        // With no intent or no extras there is no config, so no JavaScript task is started.
        val extras = intent?.extras ?: return null
        // A timeout of 0 sets no time limit, and true lets the task run while the app is in the
        // foreground.
        return HeadlessJsTaskConfig("HeadlessMessageTask", Arguments.fromBundle(extras), 0, true)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val startResult = super.onStartCommand(intent, flags, startId)
        // This runs on every start command, after super has handled the intent, and it reuses one
        // notification id.
        startForeground(HEADLESS_MESSAGE_NOTIFICATION_ID, NotificationUtil.buildNotificationHeadlessMessageTask(this))
        return startResult
    }

    override fun onDestroy() {
        super.onDestroy()
        // STOP_FOREGROUND_REMOVE also removes the notification that was posted in onStartCommand.
        stopForeground(STOP_FOREGROUND_REMOVE)
    }

    companion object {
        private const val HEADLESS_MESSAGE_NOTIFICATION_ID = 9942586
    }
}
