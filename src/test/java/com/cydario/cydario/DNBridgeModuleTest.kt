/*
 * Robolectric tests of the DNBridge native module, which is looked up in the React context of a
 * fully set-up MainActivity. Tracking calls are checked through trackingTasks, which drains the
 * services the app has started and keeps the string extras of each HeadlessTrackingTask start.
 * Promise methods are checked through call, which captures what they settle with. The tests cover
 * the events and extras each call sends, including the activity state at the moment of the call,
 * region responses as JSON, the activity state and monitoring-start date reported to JavaScript,
 * and opening system screens only while an activity exists.
 */
package com.cydario.cydario

import android.bluetooth.BluetoothAdapter
import android.provider.Settings
import com.cydario.cydario.autotracking.AltBeaconModule
import com.cydario.cydario.autotracking.HeadlessTrackingTask
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableNativeMap
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.math.abs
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import com.cydario.cydario.rn.DNBridgeModule as DNBridgeModuleKt

@RunWith(RobolectricTestRunner::class)
class DNBridgeModuleTest {

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var activity: ActivityController<MainActivity>
    private lateinit var bridge: DNBridgeModule

    @Before
    fun launch() {
        // setup() runs create, start and resume, so MainActivity.state is "resumed" and a current
        // activity is set.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The double bang fails the test at once if no React context exists after the activity
        // starts.
        bridge = MainApplication.getCurrentReactContext()!!.getNativeModule("DNBridge") as DNBridgeModule
    }

    /** The string extras of each HeadlessTrackingTask start since the last call. */
    private fun trackingTasks(): List<Map<String, String?>> =
        generateSequence { shadowOf(app).nextStartedService }
            .filter { it.component?.className == HeadlessTrackingTask::class.java.name }
            .map { intent -> intent.extras!!.keySet().associateWith { intent.getStringExtra(it) } }
            .toList()

    /** What the method settles its promise with, as the JS caller would see it. */
    private fun call(method: (Promise) -> Unit): Any? {
        // The sentinel tells a method that never settles apart from one that resolves with null.
        var result: Any? = "unsettled"
        method(object : Promise {
            override fun resolve(value: Any?) { result = value }
            // A rejection yields the throwable, so any assertion on the resolved value fails.
            override fun reject(code: String?, throwable: Throwable?) { result = throwable }
            override fun reject(throwable: Throwable?) { result = throwable }
        })
        return result
    }

    @Test
    fun tripCallsStartTheTrackingTaskWithTheirEventAndTheActivityStateAtThatMoment() {
        // The trip calls start services directly and return nothing, so their effect is read back
        // from the started services.
        bridge.startTripButton("car-1")
        // A null vehicle id leaves out the vehicle_id extra instead of storing null.
        bridge.startTripButton(null)
        assertEquals(
            listOf(
                mapOf("explicit_event" to "start_button", "vehicle_id" to "car-1", "activity_state" to "resumed"),
                mapOf("explicit_event" to "start_button", "activity_state" to "resumed")
            ),
            trackingTasks()
        )

        // From here on every task carries "paused", which shows the state is read at each call.
        activity.pause()
        bridge.stopTripButton()
        bridge.startTripMotion("{\"speed\":9}")
        bridge.stopTripMotion()
        bridge.startTripShortcut("car-1")
        bridge.stopTripShortcut()
        bridge.stopTripFromNotification()
        bridge.initiateMotionMonitoring()
        bridge.appLaunchCompleted()
        val tasks = trackingTasks()
        // activity_state is removed before comparing, so this list checks only each event and its
        // data; the state is checked separately below.
        assertEquals(
            listOf(
                mapOf("explicit_event" to "stop_button"),
                mapOf("explicit_event" to "start_motion", "motion_start_data" to "{\"speed\":9}"),
                mapOf("explicit_event" to "stop_motion"),
                mapOf("explicit_event" to "start_shortcut", "vehicle_id" to "car-1"),
                mapOf("explicit_event" to "stop_shortcut"),
                mapOf("explicit_event" to "stop_from_notification"),
                mapOf("explicit_event" to "initiate_motion_monitoring"),
                mapOf("explicit_event" to "app_launch_completed")
            ),
            tasks.map { it - "activity_state" }
        )
        assertTrue(tasks.all { it["activity_state"] == "paused" })
    }

    @Test
    fun unregisteredKotlinTwinStartsTheTrackingTaskForItsOwnCalls() {
        // The Kotlin twin is built directly on the same context, not looked up by name, and its
        // calls must still reach the tracking task.
        val twin = DNBridgeModuleKt(MainApplication.getCurrentReactContext() as ReactApplicationContext)
        twin.startTripDevice("{\"device\":\"car-audio\"}")
        twin.userLogin()
        // The argument arrives as a "context" extra beside the event.
        twin.initiateMotionMonitoring("after-login")
        twin.startTripShortcut()
        assertEquals(
            listOf(
                mapOf("explicit_event" to "start_device", "device_start_data" to "{\"device\":\"car-audio\"}", "activity_state" to "resumed"),
                mapOf("explicit_event" to "user_login", "activity_state" to "resumed"),
                mapOf("explicit_event" to "initiate_motion_monitoring", "context" to "after-login", "activity_state" to "resumed"),
                mapOf("explicit_event" to "start_shortcut", "activity_state" to "resumed")
            ),
            trackingTasks()
        )
    }

    @Test
    fun regionResponsesSendTheRegionAsJson() {
        // Major 5, minor 7 and the unique id "car" become the JSON below, with major, minor and
        // uniqueId in that order.
        bridge.enterRegionFromStateForRegionResponse(5, 7, "car")
        bridge.exitRegionFromStateForRegionResponse(5, 7, "car")
        val region = "{\"major\":5,\"minor\":7,\"uniqueId\":\"car\"}"
        assertEquals(
            listOf(
                mapOf("explicit_event" to "enter_region_from_state_for_region_response", "region" to region, "activity_state" to "resumed"),
                mapOf("explicit_event" to "exit_region_from_state_for_region_response", "region" to region, "activity_state" to "resumed")
            ),
            trackingTasks()
        )
    }

    @Test
    fun activityStateAndMonitoringInitiatedFollowTheAppAndTheMonitoredRegions() {
        // getActivityState resolves with the same lifecycle names MainActivity records.
        assertEquals("resumed", call(bridge::getActivityState))
        activity.pause()
        assertEquals("paused", call(bridge::getActivityState))

        val twin = DNBridgeModuleKt(MainApplication.getCurrentReactContext() as ReactApplicationContext)
        val altBeacon = MainApplication.getCurrentReactContext()!!.getNativeModule("AltBeacon") as AltBeaconModule
        // the beacon manager restores its cached regions in the background at start; regions are
        // started once that is done
        waitUntil { ShadowLog.getLogs().any { it.msg.contains("restoreMonitoredRegionsFromCache() DONE") } }
        // The unique id is given under "identifier" and comes back nowhere else in this test.
        val region = WritableNativeMap().apply { putString("identifier", "car"); putInt("major", 5); putInt("minor", 7) }
        // Starting monitoring resolves with null on success.
        assertNull(call { altBeacon.startMonitoringForRegion(region, it) })

        val date = call(bridge::getMonitoringInitiated) as String
        // The date uses the same pattern as DateUtil; parsing it back must give a time within 5
        // seconds of now.
        val millis = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(date)!!.time
        assertTrue(date, abs(millis - System.currentTimeMillis()) < 5000)
        // Both modules report the same date, so it is not kept per module instance.
        assertEquals(date, call(twin::getMonitoringInitiated))

        assertNull(call { altBeacon.stopMonitoringForRegion(region, it) })
        // The wait allows the stop to take effect asynchronously, up to about 5 seconds.
        waitUntil { call(bridge::getMonitoringInitiated) == null }
        assertNull(call(bridge::getMonitoringInitiated))
        assertNull(call(twin::getMonitoringInitiated))
    }

    @Test
    fun systemScreensOpenFromTheRunningActivityElseResolveFalse() {
        val screens = listOf(
            bridge::requestDisableBatteryOptimization,
            bridge::requestEnableBluetooth,
            bridge::navigateToSettingsHome,
            bridge::navigateToBatterySaverSettings
        )
        // Each method must resolve true while the activity exists, and the screen intent is found
        // on that activity's own shadow.
        val started = screens.map { method ->
            assertEquals(true, call(method))
            shadowOf(activity.get()).nextStartedActivity
        }
        assertEquals(
            listOf(
                Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, BluetoothAdapter.ACTION_REQUEST_ENABLE,
                Settings.ACTION_SETTINGS, Settings.ACTION_BATTERY_SAVER_SETTINGS
            ),
            started.map { it.action }
        )
        // The battery-optimization intent names this app's package as its data.
        assertEquals("package:com.cydario.cydario", started[0].dataString)

        // After destroy MainActivity holds no current instance, so every method must resolve
        // false.
        activity.pause().stop().destroy()
        assertEquals(listOf(false, false, false, false), screens.map { call(it) })
    }

    /**
     * Polls up to 500 times, 10 ms apart, for about 5 seconds, and returns silently on timeout, so
     * the assertion that follows reports the failure.
     */
    private fun waitUntil(condition: () -> Boolean) {
        repeat(500) {
            if (condition()) return
            Thread.sleep(10)
        }
    }
}
