/*
 * Checks how HeadlessTrackingTask runs its headless JS task and when it goes foreground, for a
 * trip started from DNBridgeModule and for motion monitoring. Each test first launches
 * MainActivity so the bridge module exists. A bridge call queues a start of the service,
 * startedTask picks up that intent, and runService builds and starts the service from it. Because
 * the app's clock follows Robolectric's, idling the main looper for a duration both ages the app
 * and runs delayed foreground work.
 */
package com.cydario.cydario

import android.app.Notification
import android.content.Intent
import android.os.Looper
import com.cydario.cydario.autotracking.HeadlessTrackingTask
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowService

/**
 * The app's own classes are instrumented so that their System.currentTimeMillis follows
 * Robolectric's clock: the app's age is then set by advancing the main looper.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.cydario.cydario"])
class HeadlessTrackingTaskTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Set in launch, before every test.
     */
    private lateinit var bridge: DNBridgeModule

    @Before
    fun launch() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        bridge = MainApplication.getCurrentReactContext()!!.getNativeModule("DNBridge") as DNBridgeModule
    }

    /**
     * Drains the started-service queue up to the first HeadlessTrackingTask intent. first throws
     * if none was started.
     */
    private fun startedTask(): Intent =
        generateSequence { shadowOf(app).nextStartedService }
            .first { it.component?.className == HeadlessTrackingTask::class.java.name }

    private fun runService(intent: Intent): ShadowService =
        shadowOf(Robolectric.buildService(HeadlessTrackingTask::class.java, intent).create().startCommand(0, 1).get())

    /**
     * One log line per headless task run, so its size counts the tasks run.
     */
    private fun tasksRun() = ShadowLog.getLogsForTag("HeadlessJsTaskService").map { it.msg }

    private fun ShadowService.title() = lastForegroundNotification?.extras?.getString(Notification.EXTRA_TITLE)

    @Test
    fun tripEventRunsTheTrackingTaskInTheForeground() {
        bridge.startTripButton("car-1")
        val service = runService(startedTask())

        assertEquals(1, tasksRun().size)
        val task = tasksRun()[0]
        assertTrue(task, task.startsWith("Running headless task HeadlessTrackingTask with data "))
        // The intent extras reach the task as data: the event kind, the vehicle id, and the
        // activity state, which is resumed because the activity was set up.
        assertTrue(task, listOf("explicit_event", "start_button", "vehicle_id", "car-1", "activity_state", "resumed").all { it in task })
        // The same notification id is expected for tracking here and for monitoring below.
        assertEquals(9942585, service.lastForegroundNotificationId)
        assertTrue(service.isLastForegroundNotificationAttached)
        assertEquals(app.getString(R.string.headless_tracking_task_notification_title_tracking), service.title())
        assertTrue(shadowOf(service.lastForegroundNotification.contentIntent).isImmutable)
    }

    @Test
    fun inAnAppOlderThan15sTheMotionMonitoringTaskGoesForeground800msLater() {
        bridge.initiateMotionMonitoring()
        // Idling for 16 s makes the app older than 15 s, which is the case in which the monitoring
        // task delays going foreground.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16))
        val service = runService(startedTask())

        assertEquals(1, tasksRun().size)
        assertNull(service.lastForegroundNotification)
        // 799 ms after the start there is still no notification. One more millisecond reaches 800
        // ms, and the notification appears with the monitoring title.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(799))
        assertNull(service.lastForegroundNotification)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        assertEquals(app.getString(R.string.headless_tracking_task_notification_title_monitoring), service.title())

        // Stopped within the 0.8 s, it still goes foreground before it ends.
        bridge.initiateMotionMonitoring()
        // destroy runs straight after the start, well inside the 800 ms, yet the foreground
        // notification id is still recorded.
        val stopped = Robolectric.buildService(HeadlessTrackingTask::class.java, startedTask()).create().startCommand(0, 1).destroy()
        assertEquals(9942585, shadowOf(stopped.get()).lastForegroundNotificationId)
    }

    @Test
    fun anIntentWithoutExtrasRunsNoTaskButStillGoesForeground() {
        // Without extras no task runs, but the service still goes foreground with the tracking
        // title.
        val service = runService(Intent(app, HeadlessTrackingTask::class.java))

        assertEquals(emptyList<String>(), tasksRun())
        assertEquals(app.getString(R.string.headless_tracking_task_notification_title_tracking), service.title())
    }
}
