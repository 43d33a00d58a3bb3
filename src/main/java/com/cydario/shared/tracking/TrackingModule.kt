/*
 * Builds the tracking submodules once a preferences DataStore is available, and routes geolocation
 * library callbacks to them. The constructor calls initialize. When getDataStore returns a store,
 * initialize wires storage, the repository and the speed, activity and driving-detection modules
 * on one shared IO scope. When it returns null, initialize reschedules itself through the timer
 * with a growing delay. Library callbacks are registered only after the wiring succeeds, so no
 * event reaches a submodule that does not yet exist. Location and activity events feed the
 * submodules first, then forward the library's raw event through the geolocation event emitter,
 * which reports failures instead of throwing them.
 */
package com.cydario.shared.tracking

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences

import com.cydario.shared.data.preferences.KeyValueStorage
import com.cydario.shared.data.preferences.TrackingPreferencesRepository
import com.cydario.shared.event.Event
import com.cydario.shared.event.EventEmitter
import com.cydario.shared.event.GeolocationEventEmitter
import com.cydario.shared.tracking.activity.ActivityChange
import com.cydario.shared.tracking.activity.ActivityModule
import com.cydario.shared.tracking.drivingdetection.DrivingDetectionModule
import com.cydario.shared.tracking.drivingdetection.DrivingDetectionModuleImpl
import com.cydario.shared.tracking.drivingdetection.SpeedModule
import com.cydario.shared.util.BugReporter
import com.cydario.shared.util.PersistentLogger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

/**
 * The TrackingModule is responsible for processing data received from the Geolocation library
 */

class TrackingModule(
    val eventEmitter: EventEmitter,
    private val geolocationLib: GeolocationLib,
    private val getDataStore: () -> DataStore<Preferences>?,
    private val timer: Timer,
    private val bugReporter: BugReporter,
    private val logger: PersistentLogger,
) {
    /**
     * This one scope, on the IO dispatcher, is shared by the repository and all submodules. Their
     * KeyValueStorage writes block until stored; blocked on the few Default threads, they would
     * starve the repository's edits, which the store finishes on this scope's dispatcher.
     */
    private val scope = CoroutineScope(Dispatchers.IO)
    /**
     * Stays null until an initialize attempt obtains a DataStore, so outside readers must handle
     * null.
     */
    var trackingPreferencesRepository: TrackingPreferencesRepository? = null
        private set

    private var dataStore: DataStore<Preferences>? = null
    private var speedModule: SpeedModule? = null
    private var activityModule: ActivityModule? = null
    private var geolocationEventEmitter: GeolocationEventEmitter? = null
    private var keyValueStorage: KeyValueStorage? = null
    /**
     * Counts failed attempts and drives both the retry cap and the linear delay between retries.
     */
    private var initializationAttempts = 0
    /**
     * Readable from outside but null until initialization succeeds.
     */
    var drivingDetectionModule: DrivingDetectionModule? = null
        private set


    /**
     * Runs the first attempt synchronously during construction, so timer and getDataStore must
     * already be usable here.
     */
    init {
        logger.log("KMM TrackingModule # constructor")
        initialize()
    }

    /**
     * Called once from init and again from each scheduled retry. Each call asks getDataStore anew,
     * so a store that appears later is picked up.
     */
    private fun initialize() {
        logger.log("KMM TrackingModule # initialize")
        getDataStore()?.let { localDataStore ->
            dataStore = localDataStore
            // Storage and repository are assigned before any module is built because the
            // constructors below read them with !!. The values were set just above.
            keyValueStorage = KeyValueStorage(localDataStore)
            trackingPreferencesRepository = TrackingPreferencesRepository(localDataStore, this.scope)
            speedModule = SpeedModule(
                timer,
                eventEmitter,
                keyValueStorage!!,
                trackingPreferencesRepository!!,
                logger,
                scope = scope,
            )
            geolocationEventEmitter = GeolocationEventEmitter(eventEmitter, trackingPreferencesRepository!!)
            activityModule = ActivityModule(
                timer,
                eventEmitter,
                keyValueStorage!!,
                logger,
                scope
            )

            // Takes the speedModule built above, so that module must be created first.
            drivingDetectionModule = DrivingDetectionModuleImpl(
                timer,
                eventEmitter,
                keyValueStorage!!,
                speedModule!!,
                bugReporter,
                logger,
                scope
            )
            // Registration happens only on the success path, so a failed attempt never installs
            // callbacks.
            registerGeolocationLibCallbacks(geolocationLib, bugReporter)
        } ?: run {
            // Uses the count before incrementing, so the first failure reports attempt 0.
            val message = "KMM TM # init att $initializationAttempts failed"
            logger.log(message)
            bugReporter.notify(message)
            initializationAttempts += 1
            // Trace of the retries: the constructor attempt fails and the count becomes 1, so a
            // retry is scheduled at 2000 ms. Later failures schedule retries at 4000 and then 6000
            // ms. The fourth failure makes the count 4, which exceeds 3, so retries stop. That
            // gives at most four attempts.
            if (initializationAttempts <= INITIALIZATION_MAX_RETRIES) {
                // Each retry is scheduled from inside the previous retry's callback, so only one
                // pending retry exists at a time under this id.
                timer.setTimeout(INITIALIZATION_ATTEMPT_DELAY_ID, {
                    initialize()
                }, initializationAttempts * INITIALIZATION_ATTEMPT_DELAY)
            } else {
                bugReporter.notify("KMM TM # init with retries failed")
            }
        }
    }

    /**
     * Driving detection sees each location before the speed module does.
     */
    private fun onLocation(location: Location) {
        drivingDetectionModule?.onLocation(location)
        speedModule?.onLocation(location)
    }

    /**
     * The activity module receives the change before driving detection.
     */
    private fun onActivityChange(activityChange: ActivityChange) {
        activityModule?.onActivityChange(activityChange)
        drivingDetectionModule?.onActivityChange(activityChange)
    }

    /**
     * Motion changes reach only driving detection and are never emitted.
     */
    private fun onMotionChange(motionChangeLocation: Location) {
        drivingDetectionModule?.onMotionChange(motionChangeLocation)
    }

    private fun registerGeolocationLibCallbacks(geolocationLib: GeolocationLib, bugReporter: BugReporter) {
        with(geolocationLib) {
            // onLocation runs outside the try, so exceptions from submodules propagate to the
            // library. Only emitter failures go to bugReporter.
            registerOnLocationUpdateCallback { location ->
                onLocation(location)
                try {
                    geolocationEventEmitter?.emitIfAppropriate(Event.LOCATION_UPDATE.jsName, location.geolocationLibEvent)
                } catch (t: Throwable) {
                    bugReporter.notify(t)
                }
            }
            registerOnLocationErrorCallback { locationError ->
                try {
                    geolocationEventEmitter?.emitIfAppropriate(Event.LOCATION_ERROR.jsName, locationError.geolocationLibEvent)
                } catch (t: Throwable) {
                    bugReporter.notify(t)
                }
            }
            registerOnHeartbeatCallback { heartbeat ->
                try {
                    geolocationEventEmitter?.emitIfAppropriate(Event.HEARTBEAT.jsName, heartbeat.geolocationLibEvent)
                } catch (t: Throwable) {
                    bugReporter.notify(t)
                }
            }
            registerOnActivityChangeCallback { activityChange ->
                onActivityChange(activityChange)
                try {
                    geolocationEventEmitter?.emitIfAppropriate(Event.ACTIVITY_CHANGE.jsName, activityChange.geolocationLibEvent)
                } catch (t: Throwable) {
                    bugReporter.notify(t)
                }
            }
            registerOnGeofenceCallback { geofence ->
                try {
                    geolocationEventEmitter?.emitIfAppropriate(Event.GEOFENCE.jsName, geofence.geolocationLibEvent)
                } catch (t: Throwable) {
                    bugReporter.notify(t)
                }
            }
            // No try and no emit here, so exceptions from driving detection reach the library.
            registerOnMotionChangeCallback { location ->
                onMotionChange(location)
            }
        }
    }

    companion object {
        private const val INITIALIZATION_ATTEMPT_DELAY_ID = "initialization_attempt_delay_id"
        /**
         * Base delay in milliseconds, multiplied by the attempt count.
         */
        private const val INITIALIZATION_ATTEMPT_DELAY = 2000L
        /**
         * Number of retries after the first attempt.
         */
        private const val INITIALIZATION_MAX_RETRIES = 3
    }
}
