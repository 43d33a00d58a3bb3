/*
 * Forwards geolocation library events to the EventEmitter only when the matching tracking
 * preference is on. emitIfAppropriate drops null data, checks the event name through
 * isEventActive, then passes the payload on in whichever form it holds. Preferences are read from
 * the repository on each call, and a missing preference set or a null toggle counts as off.
 */
package com.cydario.shared.event

import com.cydario.shared.data.preferences.TrackingPreferencesRepository
import com.cydario.shared.tracking.GeolocationLibEvent
import com.cydario.shared.util.logMessage

class GeolocationEventEmitter(
    private val eventEmitter: EventEmitter,
    private val trackingPreferencesRepository: TrackingPreferencesRepository
) {
    fun emitIfAppropriate(eventName: String, eventData: GeolocationLibEvent?) {
        if (eventData == null) {
            logMessage("GeolocationEventEmitter # emitIfAppropriate | eventName: $eventName | eventData is null")
            return
        }

        if (!isEventActive(eventName)) {
            logMessage("GeolocationEventEmitter # emitIfAppropriate | eventName: $eventName | suppressed")
            return
        }

        // The public constructors of GeolocationLibEvent set only one of the two fields, so one
        // notify call happens per event.
        eventData.jsonObject?.let { eventEmitter.notifyWithData(eventName, it) }
        eventData.jsonString?.let { eventEmitter.notifyWithString(eventName, it) }
    }

    private fun isEventActive(eventName: String): Boolean {
        // Names not listed here, such as driveStart or motionChange, fall to else and are never
        // forwarded, while geofence always is.
        return when {
            eventName == Event.ACTIVITY_CHANGE.jsName -> activityChangeMonitoringActive()
            eventName == Event.LOCATION_UPDATE.jsName -> locationMonitoringActive()
            eventName == Event.LOCATION_ERROR.jsName -> locationMonitoringActive()
            eventName == Event.HEARTBEAT.jsName -> locationMonitoringActive()
            eventName == Event.GEOFENCE.jsName -> true
            else -> false
        }
    }

    private fun locationMonitoringActive(): Boolean {
        return trackingPreferencesRepository.latestTrackingPreferences
            ?.locationMonitoringActive ?: false
    }

    private fun activityChangeMonitoringActive(): Boolean {
        return trackingPreferencesRepository.latestTrackingPreferences
            ?.activityChangeMonitoringActive ?: false
    }
}
