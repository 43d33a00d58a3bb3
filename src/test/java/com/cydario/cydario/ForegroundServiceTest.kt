/*
 * Drives ForegroundServiceModule through the React context that MainActivity's setup creates, and
 * checks when ForegroundService is started, stopped or replaced as the activity moves through its
 * lifecycle. Started and stopped intents come from Robolectric's shadow application queues and are
 * filtered to ForegroundService. Each read drains its queue, so a read made before an action
 * leaves only that action's entries for the next read. The service is then built from a captured
 * intent, and the test checks its foreground notification, its headless task log line and the JS
 * events it emits, counted from the ReactNativeJS log tag.
 */
package com.cydario.cydario

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.PowerManager
import com.facebook.react.bridge.Arguments
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ForegroundServiceTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Options passed to every schedule and launch call. The title and text come back as
     * notification extras and intent extras.
     */
    private val options = Arguments.createMap().apply {
        putString("title", "Trip")
        putString("text", "Recording")
    }

    /**
     * Looked up on each call, because the React context exists only after an activity has been set
     * up. The !! fails the test when no context is current.
     */
    private fun module() = MainApplication.getCurrentReactContext()!!
        .getNativeModule("ForegroundServiceModule") as ForegroundServiceModule

    /**
     * generateSequence stops at the first null, so this drains every queued start and returns only
     * the ForegroundService ones. Starts of other services are discarded as well.
     */
    private fun started() = generateSequence { shadowOf(app).nextStartedService }
        .filter { it.component?.className == ForegroundService::class.java.name }.toList()

    private fun stopped() = generateSequence { shadowOf(app).nextStoppedService }
        .filter { it.component?.className == ForegroundService::class.java.name }.toList()

    /**
     * Returns a count rather than a yes or no, so a test can compare it with a count taken before
     * its action.
     */
    private fun events(name: String) =
        ShadowLog.getLogsForTag("ReactNativeJS").count { it.msg.startsWith("Event $name ") }

    @Test
    fun scheduledServiceStartsOnPauseAndRunsItsTaskInTheForeground() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        module().scheduleService(options)
        // While the activity is resumed, scheduling only records the request.
        assertTrue(started().isEmpty())

        activity.pause()
        // startCommand(0, 1) passes flags 0 and start id 1, running onStartCommand as for a first
        // start.
        val service = Robolectric.buildService(ForegroundService::class.java, started().single())
            .create().startCommand(0, 1)
        val notification = shadowOf(service.get()).lastForegroundNotification
        assertEquals("Trip", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Recording", notification.extras.getString(Notification.EXTRA_TEXT))
        assertNotNull(app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel(notification.channelId))
        assertTrue(shadowOf(notification.contentIntent).isImmutable)
        // The headless task receives the options as its data, so the title shows up in the logged
        // map.
        assertTrue(ShadowLog.getLogsForTag("HeadlessJsTaskService").any {
            it.msg.startsWith("Running headless task ForegroundService with data {") && "title=Trip" in it.msg
        })

        service.destroy()
        // Destroying the service emits foregroundServiceDidStop to JS exactly once.
        assertEquals(1, events("foregroundServiceDidStop"))
    }

    @Test
    fun scheduledStartWaitsForAScreenOnPauseOrDestroyAndCanBeCancelled() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        module().scheduleService(options)
        // Cancelling before the pause drops the scheduled start, so the pause starts nothing.
        module().cancelService()
        activity.pause()
        assertTrue(started().isEmpty())

        activity.resume()
        module().scheduleService(options)
        // When the screen is reported as not interactive, the pause does not start the service.
        // Only the destroy below starts it.
        shadowOf(app.getSystemService(PowerManager::class.java)).setIsInteractive(false)
        activity.pause()
        assertTrue(started().isEmpty())

        activity.stop().destroy()
        assertEquals("Trip", started().single().getStringExtra("title"))
    }

    @Test
    fun inTheBackgroundScheduleReplacesTheServiceAtOnceAndResumeStopsIt() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().pause()
        // These two reads drain the starts and stops caused by setup and pause, so the sizes below
        // see only the schedule call.
        started()
        stopped()
        // Baseline taken before the schedule call, because earlier lifecycle steps may already
        // have emitted this event.
        val willStop = events("foregroundServiceWillStop")

        module().scheduleService(options)
        // In the background, scheduling stops the current service at once, starts a new one with
        // the new options, and emits one foregroundServiceWillStop.
        assertEquals(1, stopped().size)
        assertEquals("Recording", started().single().getStringExtra("text"))
        assertEquals(willStop + 1, events("foregroundServiceWillStop"))

        activity.resume()
        // The earlier stop was drained by the read above, so a size of 1 here is the stop caused
        // by resume.
        assertEquals(1, stopped().size)
        assertEquals(willStop + 2, events("foregroundServiceWillStop"))
    }

    @Test
    fun launchApplicationOpensMainActivityOnlyWhenNoneRunsAndKeepsTheOptions() {
        val first = Robolectric.buildActivity(MainActivity::class.java).setup()
        module().launchApplication(options)
        // While an activity is running, launchApplication starts nothing.
        assertNull(shadowOf(app).nextStartedActivity)
        first.pause().stop().destroy()

        module().launchApplication(options)
        val launch = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, launch.component?.className)
        // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a context that is not an
        // activity.
        assertTrue(launch.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)

        // Drains earlier starts so the single() below sees only the start caused by the launched
        // activity's pause.
        started()
        // The launched activity carries the options, so pausing it starts the service as if the
        // options had been scheduled.
        Robolectric.buildActivity(MainActivity::class.java, launch).setup().pause()
        assertEquals("Trip", started().single().getStringExtra("title"))
    }

    @Test
    fun serviceWithoutExtrasRunsNoTaskAndStaysInTheBackground() {
        val controller = Robolectric.buildService(ForegroundService::class.java).create()
        val service = controller.get()

        // An intent without extras makes onStartCommand return START_NOT_STICKY without going
        // foreground or running a task.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(Intent(app, ForegroundService::class.java), 0, 1))
        assertNull(shadowOf(service).lastForegroundNotification)
        assertTrue(ShadowLog.getLogsForTag("HeadlessJsTaskService").isEmpty())

        // No React context was made, so there is nobody to tell.
        controller.destroy()
        assertEquals(0, events("foregroundServiceDidStop"))
    }
}
