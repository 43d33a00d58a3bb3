/*
 * Checks the driving, speed, activity and setup rules on TestScope virtual time. It asserts the
 * exact strings an in-memory emitter records and the messages a bug reporter collects. Helpers
 * build Location and ActivityChange inputs and hand them to the module under test, then call
 * runCurrent so the launched coroutines finish. Timers created through CoroutineTimer on the test
 * scope fire only when advance moves the scheduler clock. One DataStore backs both KeyValueStorage
 * and TrackingPreferencesRepository, so a preference written in a test is seen by the modules
 * reading it.
 */
package com.cydario.shared.tracking

import androidx.datastore.preferences.core.PreferenceDataStoreFactory

import com.cydario.cydario.geolib.BackgroundGeolocationLib
import com.cydario.cydario.util.CoroutineTimer
import com.cydario.shared.data.preferences.KeyValueStorage
import com.cydario.shared.data.preferences.TrackingPreferencesRepository
import com.cydario.shared.event.EventEmitter
import com.cydario.shared.tracking.activity.ActivityChange
import com.cydario.shared.tracking.activity.ActivityModule
import com.cydario.shared.tracking.drivingdetection.DrivingDetectionModuleImpl
import com.cydario.shared.tracking.drivingdetection.DrivingDetectionModuleImpl.MotionChangeEvent
import com.cydario.shared.tracking.drivingdetection.SpeedModule
import com.cydario.shared.util.BugReporter
import com.cydario.shared.util.PersistentLogger
import com.transistorsoft.locationmanager.adapter.BackgroundGeolocation
import com.transistorsoft.locationmanager.event.GeofenceEvent
import com.transistorsoft.locationmanager.geofence.TSGeofence

import java.io.File
import java.nio.file.Files

import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The tracking rules on virtual time, over a DataStore that works on the caller's thread. */
@RunWith(RobolectricTestRunner::class)
class TrackingRulesTest {
    private val test = TestScope()
    /**
     * Bound to the test scope, so the delays this timer schedules pass only on virtual time.
     */
    private val timer = CoroutineTimer(test)
    /**
     * Each test instance gets its own temporary directory, so no preferences file is shared
     * between tests.
     */
    private val dataStore = PreferenceDataStoreFactory.create(
        scope = CoroutineScope(Dispatchers.Unconfined + SupervisorJob())
    ) { File(Files.createTempDirectory("rules").toFile(), "rules.preferences_pb") }
    private val storage = KeyValueStorage(dataStore)
    private val preferences = TrackingPreferencesRepository(dataStore, test)
    /**
     * Holds each emitted event as "name data", or just the name when there is no data; assertions
     * compare whole lists, so the order of emission matters.
     */
    private val events = mutableListOf<String>()
    private val emitter = object : EventEmitter {
        override fun notifyWithData(event: String, data: Any) { events += "$event $data" }
        override fun notifyWithString(event: String, data: String) { events += "$event $data" }
        override fun notify(event: String) { events += event }
        override fun setReadyToEmit(ready: Boolean) {}
    }
    private val reports = mutableListOf<String>()
    private val reporter = object : BugReporter {
        override fun notify(message: String) { reports += message }
        override fun notify(throwable: Throwable) { reports += throwable.toString() }
    }
    private val logger = object : PersistentLogger { override fun log(message: String) {} }
    /**
     * Lazy, so the modules are built only in tests that use them; the setup test never constructs
     * them.
     */
    private val speedModule by lazy { SpeedModule(timer, emitter, storage, preferences, logger, test) }
    private val detection by lazy { DrivingDetectionModuleImpl(timer, emitter, storage, speedModule, reporter, logger, test) }

    @Test
    fun onlyConsecutiveConfidentFreshLocationsCountTowardsStartAndStop() {
        // The expected result traces the counting: b (walking) breaks the run after a, so the run
        // restarts at c. The stale, sample and 19-confidence locations add nothing, so g at
        // confidence 20 is the second counted location. Only c and g become start locations, with
        // a and b as pre-start.
        feed(
            location("a", "in_vehicle"), location("b", "walking"), location("c", "in_vehicle"),
            location("old", "in_vehicle", ageSeconds = 600), location("sample", "in_vehicle").apply { isSample = true },
            location("unsure", "in_vehicle", confidence = 19),
        )
        assertEquals(emptyList<String>(), events)
        feed(location("g", "in_vehicle", confidence = 20))
        assertEquals(
            listOf("""driveStart{"start":[{"uuid":"c"},{"uuid":"g"}],"preStart":[{"uuid":"a"},{"uuid":"b"}],""" +
                    """"metaData":{"trigger":{"type":"location_activity"},"promotedPreStartLocationIds":[]}}"""),
            events.map { it.replace(Regex("\\s"), "") }
        )
        events.clear()

        // i (in_vehicle) resets the stop run after h, and k at confidence 10 is not counted. That
        // leaves j and then l as the two consecutive stop locations.
        feed(location("h", "walking"), location("i", "in_vehicle"), location("j", "on_foot"), location("k", "walking", confidence = 10))
        assertEquals(emptyList<String>(), events)
        feed(location("l", "running"))
        // Compared unstripped: a single space separates the event name from its JSON here.
        assertEquals(listOf("""driveStop {"trigger":{"type":"location_activity"}}"""), events)
    }

    @Test
    fun aStillLocationStopsDrivingAfterTwoMinutesUnlessSpeedCancelsIt() {
        feed(location("a", "in_vehicle"), location("b", "in_vehicle"))
        events.clear()
        // The still location arms a two-minute stop. d at 5.1 m/s arrives 1 ms before it would
        // fire and cancels it. e at exactly 5.0 m/s arms it again, and the stop fires 120,000 ms
        // after e.
        feed(location("c", "still"))
        advance(119_999)
        feed(location("d", "still", speed = 5.1))
        advance(60_000)
        feed(location("e", "still", speed = 5.0))
        advance(119_999)
        assertEquals(emptyList<String>(), events)
        advance(1)
        assertEquals(listOf("""driveStop {"trigger":{"type":"still"}}"""), events)
    }

    @Test
    fun speedEventsFollowTheBoundsAndConfirmAfterAMinuteWhileMonitoringIsOn() {
        // No event results while speed monitoring is off. Once it is on, 5.0 m/s counts as a stop
        // and only speeds above 5.0 start. A speed accuracy of 2.6 is rejected while 2.5 is
        // accepted, and the negative speed neither stops nor cancels.
        speedAt(9.0)
        preferences.setSpeedMonitoringStatus(true)
        test.runCurrent()
        speedAt(5.0)
        speedAt(9.0, accuracy = 2.6)
        assertEquals(listOf("drivingSpeedStop"), events)
        speedAt(5.1, accuracy = 2.5)
        speedAt(-6.0)
        advance(59_999)
        assertEquals(listOf("drivingSpeedStop", "drivingSpeedStart"), events)
        // The start confirms 60,000 ms after the 5.1 m/s location. The stop at 3.0 is replaced by
        // a start 30 s later, before it can confirm.
        advance(1)
        speedAt(3.0)
        advance(30_000)
        speedAt(7.0)
        advance(60_000)
        speedAt(2.0)
        advance(60_000)
        assertEquals(
            listOf(
                "drivingSpeedStop", "drivingSpeedStart", "drivingSpeedStartConfirmed", "drivingSpeedStop",
                "drivingSpeedStart", "drivingSpeedStartConfirmed", "drivingSpeedStop", "drivingSpeedStopConfirmed"
            ),
            events
        )
    }

    @Test
    fun preStartLocationsMovingSinceTheMotionTransitionArePromoted() {
        val t0 = Clock.System.now()
        // Motion states are: not moving at t0 - 1 s, then moving at t0 and t0 + 1 s. Only p1 to p3
        // fall after the transition to moving.
        val motions = listOf(false, true, true).mapIndexed { i, moving ->
            MotionChangeEvent(moving, Location(), t0 + (i - 1).seconds)
        }
        fun promote(p1Latitude: Double, motionChanges: List<MotionChangeEvent> = motions): List<String> {
            // Longitude stays 0, so only latitude sets the distance, about 111 m per 0.001°. s
            // comes 10 s after p3.
            val starts = mutableListOf(located("s", t0 + 40.seconds, 0.003))
            val preStarts = mutableListOf(
                located("p0", t0 - 1.seconds, -0.001), located("p1", t0 + 10.seconds, p1Latitude),
                located("p2", t0 + 20.seconds, 0.001), located("p3", t0 + 30.seconds, 0.002),
            )
            return detection.promotePreStartLocationsToStartLocations(starts, preStarts, motionChanges).also {
                // Promotion must leave both input lists with their original contents and order.
                assertEquals(preStarts.map { it.uuid } + starts.map { it.uuid }, listOf("p0", "p1", "p2", "p3", "s"))
            }
        }
        // p1 to p2: about 11 m in 10 s, below 2 m/s; 0.0001° gives 10 m/s, and p0 predates the transition.
        assertEquals(listOf("p2", "p3"), promote(0.0009))
        assertEquals(listOf("p1", "p2", "p3"), promote(0.0001))
        // Here the last motion change is not moving, so no pre-start location is promoted.
        assertEquals(emptyList<String>(), promote(0.0001, motions.dropLast(1) + motions.first()))
    }

    @Test
    fun anInVehicleActivityStartsDrivingAfter90sUnlessAStopActivityCancelsIt() {
        // Walking cancels the pending in_vehicle start, so 180 s pass with no event.
        activity("in_vehicle")
        activity("walking")
        advance(180_000)
        feed(location("a", "in_vehicle"))
        activity("in_vehicle")
        advance(60_000)
        activity("running", confidence = 19)
        activity("in_vehicle")
        advance(29_999)
        assertEquals(emptyList<String>(), events)
        advance(1)
        assertEquals(
            listOf("""driveStart{"start":[{"uuid":"a"}],"preStart":[],""" +
                    """"metaData":{"trigger":{"type":"activity_change"},"promotedPreStartLocationIds":[]}}"""),
            events.map { it.replace(Regex("\\s"), "") }
        )
    }

    @Test
    fun stillIsConfirmedAfterFiveMinutesAndActivityEventsFireOnChangesOnly() {
        val activities = ActivityModule(timer, emitter, storage, logger, test)
        fun change(name: String, afterMillis: Long = 0) {
            advance(afterMillis)
            activities.onActivityChange(ActivityChange(name))
            test.runCurrent()
        }
        // The second still does not restart the five-minute count: confirmation fires when the
        // in_vehicle change advances to 300,000 ms after the first still.
        change("still")
        change("still", 120_000)
        change("in_vehicle", 180_000)
        change("in_vehicle")
        change("walking")
        change("still")
        // Walking arrives 1 ms before still would confirm, so only stillActivityStop follows.
        change("walking", 299_999)
        advance(300_000)
        change("in_vehicle")
        // Expected order: stillActivityStart comes before inVehicleActivityStop, and
        // stillActivityConfirmed comes five minutes later.
        change("still")
        advance(300_000)
        assertEquals(
            listOf(
                "stillActivityStart", "stillActivityConfirmed", "stillActivityStop", "inVehicleActivityStart",
                "inVehicleActivityStop", "stillActivityStart", "stillActivityStop",
                "inVehicleActivityStart", "stillActivityStart", "inVehicleActivityStop", "stillActivityConfirmed",
            ),
            events
        )
    }

    @Test
    fun setupIsRetriedAfter2And4And6SecondsWhileThereIsNoDataStoreThenGivenUp() {
        val attempts = mutableListOf<Long>()
        val app = RuntimeEnvironment.getApplication()
        // getInstance returns one shared adapter that keeps only the last geofence callback
        // registered. Firing with no callback kept drops the event.
        fun geofence() = BackgroundGeolocation.getInstance(app).fireGeofence(GeofenceEvent(TSGeofence("home"), null))
        fun module(storeAtAttempt: Int) = TrackingModule(emitter, BackgroundGeolocationLib(app), {
            attempts += test.testScheduler.currentTime
            // Returns the store only on the call whose 1-based count equals storeAtAttempt; 0
            // never matches, so every attempt fails.
            dataStore.takeIf { attempts.size == storeAtAttempt }
        }, timer, reporter, logger)
        module(0)
        advance(60_000)
        // The gaps are 2, 4 and 6 s after the first attempt, and each failed attempt is reported
        // before the final give-up message.
        assertEquals(listOf(0L, 2_000L, 6_000L, 12_000L), attempts)
        assertEquals((0..3).map { "KMM TM # init att $it failed" } + "KMM TM # init with retries failed", reports)
        geofence()
        assertEquals(emptyList<String>(), events)

        attempts.clear()
        reports.clear()
        module(3)
        advance(60_000)
        // The clock continues from 60,000 ms, and the third attempt finds the store, so only two
        // failures are reported.
        assertEquals(listOf(60_000L, 62_000L, 66_000L), attempts)
        assertEquals(listOf("KMM TM # init att 0 failed", "KMM TM # init att 1 failed"), reports)
        geofence()
        assertEquals(listOf("""geofence {"identifier":"home"}"""), events)
    }

    private fun location(
        uuid: String, activity: String, confidence: Int = 80, speed: Double? = null, ageSeconds: Int = 0,
    ) = Location(uuid).apply {
        activityName = activity
        activityConfidence = confidence
        this.speed = speed
        // Uses the wall clock, not virtual time, so ageSeconds = 600 makes the location ten
        // minutes old.
        timestamp = (Clock.System.now() - ageSeconds.seconds).toString()
        // The event JSON carries only the uuid, which is what the driveStart start and preStart
        // arrays contain.
        geolocationLibEvent = GeolocationLibEvent("""{"uuid":"$uuid"}""")
    }

    private fun located(uuid: String, time: Instant, latitude: Double) = Location(uuid).apply {
        this.latitude = latitude
        longitude = 0.0
        timestamp = time.toString()
    }

    /** Hands each location to detection and speed, as TrackingModule does. */
    private fun feed(vararg locations: Location) = locations.forEach {
        detection.onLocation(it)
        speedModule.onLocation(it)
        // Runs after each location, so its launched work finishes before the next location
        // arrives.
        test.runCurrent()
    }

    private fun speedAt(metersPerSecond: Double, accuracy: Double? = null) {
        // The location has no uuid; only speed and its accuracy are set.
        speedModule.onLocation(Location().apply { speed = metersPerSecond; speedAccuracy = accuracy })
        test.runCurrent()
    }

    private fun activity(name: String, confidence: Int? = null) {
        detection.onActivityChange(ActivityChange(name).apply { this.confidence = confidence })
        test.runCurrent()
    }

    private fun advance(millis: Long) {
        // advanceTimeBy leaves tasks due exactly at the new time unrun. runCurrent then runs them,
        // which is why advance(1) fires a timer due at that instant.
        test.advanceTimeBy(millis)
        test.runCurrent()
    }
}
