/*
 * Turns activity reports into start and stop events for being still and for being in a vehicle,
 * keeping each flag in key-value storage rather than in fields. Each report is handled on a
 * coroutine launched under a mutex: the still flag is updated first, then the in-vehicle flag, and
 * an event is emitted only when a flag changes. Entering still arms a five-minute timer whose
 * firing emits a still-confirmed event. Leaving still, or leaving a vehicle for a non-still
 * activity, cancels that timer.
 */
package com.cydario.shared.tracking.activity

import com.cydario.shared.data.preferences.KeyValueStorage
import com.cydario.shared.event.Event
import com.cydario.shared.event.EventEmitter
import com.cydario.shared.tracking.Timer
import com.cydario.shared.util.PersistentLogger
import com.cydario.shared.util.logMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ActivityModule(
    private val timer: Timer,
    private val eventEmitter: EventEmitter, private val keyValueStorage: KeyValueStorage,
    private val persistentLogger: PersistentLogger,
    private val scope: CoroutineScope
) {
    companion object {
        private const val STILL_CONFIRMED_THRESHOLD: Long = 1000L * 60 * 5 // 5 minutes

        private const val STILL_CONFIRMED_TIMER_ID = "activity_module_still_confirmed_timer_id"
        private const val STILL_STATE_KEY = "activity_module_still_state"
        private const val IN_VEHICLE_STATE_KEY = "activity_module_in_vehicle_state"

        /**
         * A name matches only by exact, case-sensitive equality, so "Still" counts as not still.
         */
        val STILL_ACTIVITIES = listOf("still")
        val IN_VEHICLE_ACTIVITIES = listOf("in_vehicle")
    }

    // One report's read-then-write of the stored flags ends before the next report's begins.
    private val mutex = Mutex()

    /**
     * Returns at once, because the report is processed later on scope, so the stored flags may not
     * have changed yet when this returns.
     */
    fun onActivityChange(activityChange: ActivityChange) {
        logMessage("ActivityModule # onActivityChange")
        scope.launch {
            mutex.withLock {
                // Still is updated before in-vehicle, so a still report that ends a vehicle trip
                // finds the timer already armed and keeps it.
                updateActivityStillState(activityChange)
                updateInVehicleActivityState(activityChange)
            }
        }
    }

    private suspend fun updateActivityStillState(activityChange: ActivityChange) {
        val currentStillState = isStill()
        val nextStillState = activityChange.activityName in STILL_ACTIVITIES

        // Only changes of the flag act, so a repeated still report does not restart the timer.
        // Example: stored false and "still" arrives, so the flag becomes true, the start event
        // fires and the timer is armed. With stored true and "walking", the flag becomes false,
        // the stop event fires and the timer is cleared.
        if (!currentStillState && nextStillState) {
            persistentLogger.log ("ActivityModule # updateActivityStillState => still")
            setIsStill(true)
            eventEmitter.notify(Event.STILL_ACTIVITY_START.jsName)
            setStillConfirmedTimeout()
        } else if (currentStillState && !nextStillState) {
            persistentLogger.log ("ActivityModule # updateActivityStillState => not still")
            setIsStill(false)
            eventEmitter.notify(Event.STILL_ACTIVITY_STOP.jsName)
            clearStillConfirmedTimeout()
        }
    }

    private suspend fun updateInVehicleActivityState(activityChange: ActivityChange) {
        val currentInVehicleState = isInVehicle()
        val nextInVehicleState = activityChange.activityName in IN_VEHICLE_ACTIVITIES

        // Same change-only logic. Example: stored true and "still" arrives, so the flag becomes
        // false, the stop event fires and the timer stays armed.
        if (!currentInVehicleState && nextInVehicleState) {
            persistentLogger.log ("ActivityModule # updateInVehicleActivityState => in_vehicle")
            setIsInVehicle(true)
            eventEmitter.notify(Event.IN_VEHICLE_ACTIVITY_START.jsName)
        } else if (currentInVehicleState && !nextInVehicleState) {
            persistentLogger.log ("ActivityModule # updateInVehicleActivityState => not in_vehicle")
            setIsInVehicle(false)
            eventEmitter.notify(Event.IN_VEHICLE_ACTIVITY_STOP.jsName)
            // A still report has just armed the still confirmation: it stays armed.
            if (activityChange.activityName !in STILL_ACTIVITIES) {
                clearStillConfirmedTimeout()
            }
        }
    }

    /**
     * Runs from the timer callback, outside the mutex.
     */
    private fun onStillActivityConfirmed() {
        persistentLogger.log ("ActivityModule # onStillActivityConfirmed")
        eventEmitter.notify(Event.STILL_ACTIVITY_CONFIRMED.jsName)
    }

    /**
     * A missing value compares unequal to true, so a first run starts as not still.
     */
    private suspend fun isStill(): Boolean =
        keyValueStorage.getBoolean(STILL_STATE_KEY) == true

    private suspend fun isInVehicle(): Boolean =
        keyValueStorage.getBoolean(IN_VEHICLE_STATE_KEY) == true

    private fun setIsStill(state: Boolean) =
        keyValueStorage.putBoolean(STILL_STATE_KEY, state)

    private fun setIsInVehicle(state: Boolean) =
        keyValueStorage.putBoolean(IN_VEHICLE_STATE_KEY, state)

    /**
     * Clearing first makes a new arm replace any pending confirmation under this id and restart
     * the full five minutes.
     */
    private fun setStillConfirmedTimeout() {
        clearStillConfirmedTimeout()
        timer.setTimeout(STILL_CONFIRMED_TIMER_ID, { onStillActivityConfirmed() }, STILL_CONFIRMED_THRESHOLD)
    }

    /**
     * The check means nothing is cleared when no timeout is pending.
     */
    private fun clearStillConfirmedTimeout() {
        if (timer.isTimeoutSet(STILL_CONFIRMED_TIMER_ID)) {
            timer.clearTimeout(STILL_CONFIRMED_TIMER_ID)
        }
    }
}
