/*
 * Feeds locations, motion, activity, heartbeat and geofence events into the BackgroundGeolocation
 * instance, and checks what the app's tracking module does with them: stored detection state,
 * tracking preferences, and HeadlessTrackingTask starts that carry a tracking_event name and JSON
 * data. The tracking work finishes off the test thread, so every check polls through await for up
 * to 20 s. feed waits for the driving-detection log line that shows a location was judged.
 * awaitTask moves started services into a list and removes the first match, so each event is
 * consumed once. The @Before hook clears the stored detection flags and counters so each test
 * starts out not driving.
 */
package com.cydario.cydario

import android.content.Intent
import android.location.Location

import com.cydario.cydario.autotracking.HeadlessTrackingTask
import com.cydario.cydario.rn.NativeTrackingModuleBridgeModule
import com.cydario.cydario.util.BugsnagReporter
import com.cydario.shared.data.preferences.KeyValueStorage
import com.cydario.shared.data.preferences.TrackingPreferences as Prefs
import com.cydario.shared.data.preferences.getDataStore
import com.facebook.react.bridge.Promise
import com.transistorsoft.locationmanager.adapter.BackgroundGeolocation
import com.transistorsoft.locationmanager.event.ActivityChangeEvent
import com.transistorsoft.locationmanager.event.GeofenceEvent
import com.transistorsoft.locationmanager.event.HeartbeatEvent
import com.transistorsoft.locationmanager.geofence.TSGeofence
import com.transistorsoft.locationmanager.location.TSLocation

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** The app's tracking module, fed by the device stand-in and seen as headless tracking tasks. */
@RunWith(RobolectricTestRunner::class)
class TrackingBridgeTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The library's singleton for the app; its fire methods deliver events to the listeners the
     * app registered.
     */
    private val device = BackgroundGeolocation.getInstance(app)
    /**
     * Created by MainApplication; the !! fails the test class if none exists.
     */
    private val tracking = MainApplication.trackingModule!!
    /**
     * Reads and clears the same stored keys that driving detection uses.
     */
    private val storage = KeyValueStorage(getDataStore(app, BugsnagReporter)!!)
    /**
     * Intents drained from the shadow queue that no awaitTask has matched yet.
     */
    private val started = mutableListOf<Intent>()

    @Before
    fun clearStoredDetectionState() {
        listOf(
            "driving_detection_is_driving_key", "speed_module_driving_speed_state",
            "activity_module_still_state", "activity_module_in_vehicle_state"
        ).forEach(storage::clearBoolean)
        // Both the start and stop activity counters go back to unset.
        listOf(START_COUNT, "driving_detection_stop_activity_count_key").forEach(storage::clearInt)
    }

    @Test
    fun bridgeCallsReachTheStoredPreferencesAndTripCallsResetDetection() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val bridge = MainApplication.getCurrentReactContext()!!
            .getNativeModule("NativeTrackingModuleBridge") as NativeTrackingModuleBridgeModule
        val resolved = mutableListOf<Any?>()
        val promise = object : Promise {
            override fun resolve(value: Any?) { resolved += value }
            override fun reject(code: String?, throwable: Throwable?) { resolved += throwable }
            override fun reject(throwable: Throwable?) { resolved += throwable }
        }
        val repository = tracking.trackingPreferencesRepository!!
        // Polls until the repository's latest preferences equal the expected value; the value's
        // string form is the timeout message.
        fun expect(preferences: Prefs) = await("$preferences") { repository.latestTrackingPreferences?.takeIf { it == preferences } }
        // Each call writes its own keys, so calls made together give one outcome.
        bridge.updateTrackingPreferences(true, true, false, false, promise)
        bridge.setDrivingDetectionModuleVariant("x", promise)
        // Prefs fields are in the order location, driving detection, activity change and speed
        // monitoring, then variant, as the setters used here show.
        expect(Prefs(true, true, false, false, "x"))
        bridge.setLocationMonitoringStatus(false, promise)
        bridge.setDrivingDetectionStatus(false, promise)
        bridge.setActivityChangeMonitoringStatus(true, promise)
        bridge.setSpeedChangeMonitoringStatus(true, promise)
        expect(Prefs(false, false, true, true, "x"))
        bridge.clearDrivingDetectionModuleVariant(promise)
        // Once cleared, the variant reads back as control.
        expect(Prefs(false, false, true, true, "control"))

        // One in-vehicle location raises the start counter to 1. Each trip call, whether
        // tripStarted or tripStopped, clears it again.
        for (trip in listOf(bridge::tripStarted, bridge::tripStopped)) {
            feed(tsLocation("a", "in_vehicle"))
            assertEquals(1, storage.getIntSync(START_COUNT))
            trip(promise)
            assertNull(storage.getIntSync(START_COUNT))
        }
        // Nine calls each resolved with true: seven preference calls and the two trip calls.
        assertEquals(List(9) { true }, resolved)
    }

    @Test
    fun locationsAndMotionChangesStartAndStopDriving() {
        // A still motion change at now, a walking location 1 s later, then in-vehicle locations at
        // +11 s and +21 s. The in-vehicle locations move north by 0.001° each time.
        val now = System.currentTimeMillis()
        device.fireMotionChange(tsLocation("m", "still", time = now))
        feed(tsLocation("p", "walking", time = now + 1000))
        feed(tsLocation("a", "in_vehicle", time = now + 11_000, latitude = 52.001))
        feed(tsLocation("b", "in_vehicle", time = now + 21_000, latitude = 52.002))

        // The walking location that came before the in-vehicle ones is moved into the start list.
        // That leaves preStart empty and lists its id as promoted.
        val start = awaitJson("driveStart")
        assertEquals(listOf("p", "a", "b"), uuids(start.getJSONArray("start")))
        assertEquals(0, start.getJSONArray("preStart").length())
        assertEquals(
            """{"trigger":{"type":"location_activity"},"promotedPreStartLocationIds":["p"]}""",
            start.getJSONObject("metaData").toString()
        )

        // The start's own reset runs after its event: one more in-vehicle location gives it time.
        feed(tsLocation("e", "in_vehicle"))
        // After the extra in-vehicle location, a walking and a running location end the drive with
        // the same trigger type.
        feed(tsLocation("c", "walking"))
        feed(tsLocation("d", "running"))
        assertEquals("""{"trigger":{"type":"location_activity"}}""", awaitData("driveStop"))
    }

    @Test
    fun speedAboveDrivingSpeedIsReportedAndStartsDriving() {
        val repository = tracking.trackingPreferencesRepository!!
        // The repository must report speed monitoring as on before the fast location is fed.
        repository.setSpeedMonitoringStatus(true)
        await("speed monitoring") { repository.latestTrackingPreferences?.speedMonitoringActive?.takeIf { it } }

        // 10 m/s counts as driving speed even though the activity is walking. The drive therefore
        // starts on the speed trigger with only this location.
        feed(tsLocation("fast", "walking", speed = 10f))
        awaitTask("drivingSpeedStart")
        val start = awaitJson("driveStart")
        assertEquals(listOf("fast"), uuids(start.getJSONArray("start")))
        assertEquals("speed", start.getJSONObject("metaData").getJSONObject("trigger").getString("type"))

        // 1 m/s is below driving speed, so the speed stop is reported.
        feed(tsLocation("slow", "walking", speed = 1f))
        awaitTask("drivingSpeedStop")
    }

    @Test
    fun activityChangesAreReportedWhenTheyChange() {
        device.fireActivityChange(ActivityChangeEvent("still", null))
        awaitTask("stillActivityStart")
        // A change of activity reports the stop of the previous activity and the start of the new
        // one.
        device.fireActivityChange(ActivityChangeEvent("in_vehicle", null))
        awaitTask("stillActivityStop")
        awaitTask("inVehicleActivityStart")
        // Walking is expected to report the in-vehicle stop.
        device.fireActivityChange(ActivityChangeEvent("walking", null))
        awaitTask("inVehicleActivityStop")
    }

    @Test
    fun geolocationEventsAreForwardedPerThePreferences() {
        val repository = tracking.trackingPreferencesRepository!!
        fun monitor(location: Boolean, activity: Boolean) {
            // Only location and activity monitoring are given; the wait checks just those two
            // fields.
            repository.saveTrackingPreferences(Prefs(location, null, activity, null, null))
            await("monitoring") { repository.latestTrackingPreferences?.takeIf { it.locationMonitoringActive == location && it.activityChangeMonitoringActive == activity } }
        }
        monitor(location = true, activity = true)
        device.fireLocation(tsLocation("u", "still"))
        val update = awaitTask("locationUpdate")
        assertEquals(HeadlessTrackingTask::class.java.name, update.component!!.className)
        // The intent carries whatever MainActivity.state holds when the event is forwarded.
        assertEquals(MainActivity.state, update.getStringExtra("activity_state"))
        assertEquals("u", JSONObject(update.getStringExtra("tracking_event_data")!!).getString("uuid"))
        // Error code 2 is forwarded as JSON data in the form {"errorCode":2}.
        device.fireLocationError(2)
        assertEquals("""{"errorCode":2}""", awaitData("locationError"))
        device.fireHeartbeat(HeartbeatEvent(tsLocation("h", "still")))
        assertEquals("h", awaitJson("heartbeat").getJSONObject("location").getString("uuid"))
        device.fireActivityChange(ActivityChangeEvent("on_bicycle", null))
        assertEquals("on_bicycle", awaitJson("activityChange").getString("activity"))

        // Forwarding happens on the firing thread, so what is not started by now is not forwarded.
        monitor(location = false, activity = false)
        device.fireLocation(tsLocation("v", "still"))
        device.fireLocationError(3)
        device.fireHeartbeat(HeartbeatEvent(tsLocation("i", "still")))
        device.fireActivityChange(ActivityChangeEvent("on_foot", null))
        device.fireMotionChange(tsLocation("m", "in_vehicle"))
        device.fireGeofence(GeofenceEvent(TSGeofence("home"), null))
        drainStarted()
        val forwarded = listOf("locationUpdate", "locationError", "heartbeat", "activityChange", "motionChange", "geofence")
        // Of the six forwarded kinds, only geofence is started with both monitors off. Other
        // tracking_event values are ignored by the filter.
        assertEquals(listOf("geofence"), started.mapNotNull { it.getStringExtra("tracking_event") }.filter { it in forwarded })
        assertEquals("home", awaitJson("geofence").getString("identifier"))
    }

    /**
     * By default each location is at the same point, with the current time and zero speed. Tests
     * that need movement, timing or speed pass those values.
     */
    private fun tsLocation(
        uuid: String, activity: String, speed: Float = 0f,
        time: Long = System.currentTimeMillis(), latitude: Double = 52.0,
    ) = TSLocation(Location("gps").also {
        it.latitude = latitude
        it.longitude = 4.0
        it.time = time
        it.speed = speed
    }, uuid, activity, 80, true)

    /** Fires a location and waits until driving detection has judged it. */
    private fun feed(location: TSLocation) {
        // Counts driving-detection log lines that show a judged outcome; the count taken before
        // firing lets feed wait for a new one.
        fun judged() = ShadowLog.getLogsForTag("BackgroundGeolocationLogger")
            .count { it.msg.contains("# didDrivingSt") && it.msg.contains("=>") }
        val before = judged()
        device.fireLocation(location)
        await("judged ${location.uuid}") { judged().takeIf { it > before } }
    }

    private fun drainStarted() {
        // Moves every queued started service, of any class, into started.
        generateSequence { shadowOf(app).nextStartedService }.forEach { started += it }
    }

    private fun awaitTask(event: String): Intent = await(event) {
        drainStarted()
        // Removing the match lets a later awaitTask wait for the next event of the same name.
        started.firstOrNull { it.getStringExtra("tracking_event") == event }?.also { started.remove(it) }
    }

    /**
     * Polls every 10 ms for up to 20 s. Since null means "not yet", a value that is null when
     * ready can never be awaited.
     */
    private fun <T> await(what: String, value: () -> T?): T {
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            value()?.let { return it }
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(10)
        }
    }

    /**
     * Fails with !! if the task intent carries no data.
     */
    private fun awaitData(event: String) = awaitTask(event).getStringExtra("tracking_event_data")!!

    private fun awaitJson(event: String) = JSONObject(awaitData(event))

    /**
     * Returns each entry's uuid in array order.
     */
    private fun uuids(array: JSONArray) = List(array.length()) { array.getJSONObject(it).getString("uuid") }

    private companion object {
        const val START_COUNT = "driving_detection_start_activity_count_key"
    }
}
