/*
 * Decides whether reported speed is above a driving threshold and raises start, stop and confirmed
 * events when that state flips. Each fix is evaluated in a coroutine on the given scope. Fixes
 * without speed, with negative speed or with poor speed accuracy are dropped, and the rest are
 * compared with a flag kept in key-value storage. A flip rewrites the flag, cancels the opposite
 * one-minute confirmation timer and starts its own, whose expiry raises the confirmed event. The
 * registered callback gets every event, while the event emitter gets them only when speed
 * monitoring is active in the tracking preferences.
 */
package com.cydario.shared.tracking.drivingdetection

import com.cydario.shared.data.preferences.KeyValueStorage
import com.cydario.shared.data.preferences.TrackingPreferencesRepository
import com.cydario.shared.event.DrivingSpeedEvent
import com.cydario.shared.event.Event
import com.cydario.shared.event.EventEmitter
import com.cydario.shared.tracking.Location
import com.cydario.shared.tracking.Timer
import com.cydario.shared.util.PersistentLogger
import com.cydario.shared.util.logMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class SpeedModule(
    private val timer: Timer,
    private val eventEmitter: EventEmitter,
    private val keyValueStorage: KeyValueStorage,
    private val trackingPreferencesRepository: TrackingPreferencesRepository,
    private val persistentLogger: PersistentLogger,
    private val scope: CoroutineScope
) {

    companion object {
        /**
         * Only speed strictly above this counts as driving, so a fix of exactly 5 while at driving
         * speed triggers a stop.
         */
        private const val DRIVING_SPEED = 5

        /**
         * One minute (60,000 ms) after a start with no stop in between, the start is confirmed.
         */
        private const val DRIVING_SPEED_START_CONFIRMED_THRESHOLD = 1 * 60_000L
        private const val DRIVING_SPEED_START_CONFIRMED_TIMER_ID =
            "speed_module_driving_speed_start_confirmed_timer_id"

        private const val DRIVING_SPEED_STOP_CONFIRMED_THRESHOLD = 1 * 60_000L
        private const val DRIVING_SPEED_STOP_CONFIRMED_TIMER_ID =
            "speed_module_driving_speed_stop_confirmed_timer_id"

        /**
         * Fixes whose speedAccuracy exceeds this are dropped; a null speedAccuracy is accepted.
         */
        private const val MAX_DRIVING_SPEED_ACCURACY = 2.5

        /**
         * The driving state is read from storage on every fix rather than held in a field of this
         * instance.
         */
        private const val DRIVING_SPEED_STATE_KEY = "speed_module_driving_speed_state"
    }

    /**
     * Only one listener is held, so registering again replaces the previous callback.
     */
    private var drivingSpeedListener: ((DrivingSpeedEvent, Location?) -> Unit)? = null

    fun registerDrivingSpeedCallback(callback: (DrivingSpeedEvent, Location?) -> Unit) {
        drivingSpeedListener = callback
    }

    fun onLocation(location: Location) {
        logMessage("SpeedModule # onLocation")

        // Launching lets the suspending storage read run off the caller, so onLocation returns
        // before the fix is evaluated.
        scope.launch {
            updateDrivingSpeedState(location)
        }
    }

    private suspend fun updateDrivingSpeedState(location: Location) {
        // A fix with no speed is ignored silently, without the abort log below.
        val speed = location.speed ?: return
        val speedAccuracy = location.speedAccuracy

        val inaccurateSpeed =
            speedAccuracy != null && speedAccuracy > MAX_DRIVING_SPEED_ACCURACY
        if (inaccurateSpeed || speed < 0) {
            persistentLogger.log("SpeedModule # updateDrivingSpeedState - abort | speed: $speed | accuracy: ${location.accuracy}")
            return
        }

        // Only a change of side acts: stored false with speed 7 starts, stored true with speed 3
        // stops, and stored true with speed 7 does nothing, so repeated fixes never restart the
        // timers.
        val atDrivingSpeed = isAtDrivingSpeed()
        val aboveDrivingSpeed = speed > DRIVING_SPEED
        if (!atDrivingSpeed && aboveDrivingSpeed) {
            onDrivingSpeedStart(location)
        } else if (atDrivingSpeed && !aboveDrivingSpeed) {
            onDrivingSpeedStop()
        }
    }

    private fun onDrivingSpeedStart(location: Location) {
        persistentLogger.log("SpeedModule # onDrivingSpeedStart")
        setAtDrivingSpeed(true)
        // Cancelling the pending stop confirmation keeps it from firing after driving has resumed.
        clearDrivingSpeedStopConfirmedTimeout()
        setDrivingSpeedStartConfirmedTimeout()
        emitIfAppropriate(Event.DRIVING_SPEED_START)
        // Only the start event carries the triggering location; the other three pass null.
        drivingSpeedListener?.invoke(DrivingSpeedEvent.DRIVING_SPEED_START, location)
    }

    private fun onDrivingSpeedStartConfirmed() {
        persistentLogger.log("SpeedModule # onDrivingSpeedStartConfirmed")
        emitIfAppropriate(Event.DRIVING_SPEED_START_CONFIRMED)
        drivingSpeedListener?.invoke(DrivingSpeedEvent.DRIVING_SPEED_START_CONFIRMED, null)
    }

    private fun onDrivingSpeedStop() {
        persistentLogger.log("SpeedModule # onDrivingSpeedStop")
        setAtDrivingSpeed(false)
        clearDrivingSpeedStartConfirmedTimeout()
        setDrivingSpeedStopConfirmedTimeout()
        emitIfAppropriate(Event.DRIVING_SPEED_STOP)
        drivingSpeedListener?.invoke(DrivingSpeedEvent.DRIVING_SPEED_STOP, null)
    }

    private fun onDrivingSpeedStopConfirmed() {
        persistentLogger.log("SpeedModule # onDrivingSpeedStopConfirmed")
        emitIfAppropriate(Event.DRIVING_SPEED_STOP_CONFIRMED)
        drivingSpeedListener?.invoke(DrivingSpeedEvent.DRIVING_SPEED_STOP_CONFIRMED, null)
    }

    private suspend fun isAtDrivingSpeed(): Boolean {
        // A missing key reads as not at driving speed.
        return keyValueStorage.getBoolean(DRIVING_SPEED_STATE_KEY) == true
    }

    private fun setAtDrivingSpeed(isDrivingSpeed: Boolean) {
        keyValueStorage.putBoolean(DRIVING_SPEED_STATE_KEY, isDrivingSpeed)
    }

    private fun setDrivingSpeedStartConfirmedTimeout() {
        // Clearing first leaves at most one pending timer under this id.
        clearDrivingSpeedStartConfirmedTimeout()
        timer.setTimeout(
            DRIVING_SPEED_START_CONFIRMED_TIMER_ID,
            ::onDrivingSpeedStartConfirmed,
            DRIVING_SPEED_START_CONFIRMED_THRESHOLD
        )
    }

    private fun setDrivingSpeedStopConfirmedTimeout() {
        clearDrivingSpeedStopConfirmedTimeout()
        timer.setTimeout(
            DRIVING_SPEED_STOP_CONFIRMED_TIMER_ID,
            ::onDrivingSpeedStopConfirmed,
            DRIVING_SPEED_STOP_CONFIRMED_THRESHOLD
        )
    }

    private fun clearDrivingSpeedStartConfirmedTimeout() {
        // Clearing is done only when a timeout is pending under this id.
        if (timer.isTimeoutSet(DRIVING_SPEED_START_CONFIRMED_TIMER_ID)) {
            timer.clearTimeout(DRIVING_SPEED_START_CONFIRMED_TIMER_ID)
        }
    }

    private fun clearDrivingSpeedStopConfirmedTimeout() {
        if (timer.isTimeoutSet(DRIVING_SPEED_STOP_CONFIRMED_TIMER_ID)) {
            timer.clearTimeout(DRIVING_SPEED_STOP_CONFIRMED_TIMER_ID)
        }
    }

    private fun emitIfAppropriate(event: Event) {
        // Only the emitter is gated here; the callback is invoked regardless of preferences.
        if (speedMonitoringActive()) {
            eventEmitter.notify(event.jsName)
        }
    }

    private fun speedMonitoringActive(): Boolean {
        val trackingPreferences = trackingPreferencesRepository.latestTrackingPreferences
        // Preferences that are not yet loaded (null) count as monitoring inactive.
        return trackingPreferences?.speedMonitoringActive == true
    }
}
