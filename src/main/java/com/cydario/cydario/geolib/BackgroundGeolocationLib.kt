/*
 * Connects the Transistorsoft BackgroundGeolocation adapter to the shared GeolocationLib
 * interface. The init block subscribes once to the adapter's location, heartbeat, activity-change,
 * geofence and motion-change streams, then calls ready. Each incoming event is null-checked,
 * turned into a shared model by a private parse extension, and handed to whichever callback is
 * stored at that moment. Callbacks are plain mutable fields set by the register methods, so events
 * that arrive before registration are dropped and a later registration replaces the earlier one.
 * Each converted model carries a JSON copy of its source in geolocationLibEvent; for errors that
 * is only the code.
 */
package com.cydario.cydario.geolib

import android.content.Context
import android.os.Build

import com.cydario.shared.tracking.Geofence as SharedGeofence
import com.cydario.shared.tracking.GeolocationLib
import com.cydario.shared.tracking.GeolocationLibEvent as SharedGeolocationLibEvent
import com.cydario.shared.tracking.Heartbeat as SharedHeartbeat
import com.cydario.shared.tracking.Location as SharedTrackingLocation
import com.cydario.shared.tracking.LocationError
import com.cydario.shared.tracking.activity.ActivityChange as SharedActivityChange
import com.transistorsoft.locationmanager.adapter.BackgroundGeolocation
import com.transistorsoft.locationmanager.adapter.callback.TSLocationCallback
import com.transistorsoft.locationmanager.event.ActivityChangeEvent
import com.transistorsoft.locationmanager.event.GeofenceEvent
import com.transistorsoft.locationmanager.event.HeartbeatEvent
import com.transistorsoft.locationmanager.location.TSLocation

import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class BackgroundGeolocationLib(
    private val appContext: Context
) : GeolocationLib {

    companion object {
        /**
         * Also used as the log tag by ReadyCallback.
         */
        internal val TAG = this::class.java.simpleName
    }

    /**
     * Each of these stays null until its register method runs; while it is null, the safe-call
     * invoke skips its argument, so events of that kind are dropped without being parsed.
     */
    var onLocationUpdateCallback: ((SharedTrackingLocation) -> Unit)? = null
    var onLocationErrorCallback: ((LocationError) -> Unit)? = null
    var onHeartbeatCallback: ((SharedHeartbeat) -> Unit)? = null
    var onActivityChangeCallback: ((SharedActivityChange) -> Unit)? = null
    var onGeofenceCallback: ((SharedGeofence) -> Unit)? = null
    var onMotionChangeCallback: ((SharedTrackingLocation) -> Unit)? = null


    /**
     * Runs on construction, so the listeners are attached before any register call, and they read
     * the callback fields at event time rather than capturing them here.
     */
    init {
        val adapter = getAdapter()

        adapter.onLocation(object : TSLocationCallback {
            override fun onLocation(tsLocation: TSLocation?) {
                tsLocation ?: return
                onLocationUpdateCallback?.invoke(tsLocation.parse())
            }

            // A null error code makes parse return null, and the elvis return then skips the
            // callback.
            override fun onError(errorCode: Int?) {
                onLocationErrorCallback?.invoke(errorCode.parse() ?: return)
            }
        })

        adapter.onHeartbeat { tsHeartbeat ->
            tsHeartbeat ?: return@onHeartbeat
            // Parse yields null when the heartbeat has no location, and the event is then dropped.
            onHeartbeatCallback?.invoke(tsHeartbeat.parse() ?: return@onHeartbeat)
        }

        adapter.onActivityChange { tsActivityChange ->
            tsActivityChange ?: return@onActivityChange
            onActivityChangeCallback?.invoke(tsActivityChange.parse() ?: return@onActivityChange)
        }

        adapter.onGeofence { tsGeofenceEvent ->
            tsGeofenceEvent ?: return@onGeofence
            onGeofenceCallback?.invoke(tsGeofenceEvent.parse() ?: return@onGeofence)
        }

        adapter.onMotionChange(object : TSLocationCallback {
            override fun onLocation(tsLocation: TSLocation?) {
                tsLocation ?: return
                onMotionChangeCallback?.invoke(tsLocation.parse())
            }

            // Motion-change errors are not forwarded; only the location stream feeds
            // onLocationErrorCallback.
            override fun onError(errorCode: Int?) {
            }
        })

        // Called after every listener is attached; its outcome is only logged by ReadyCallback.
        adapter.ready(ReadyCallback())
    }

    override fun registerOnLocationUpdateCallback(callback: (SharedTrackingLocation) -> Unit) {
        onLocationUpdateCallback = callback
    }

    override fun registerOnLocationErrorCallback(callback: (LocationError) -> Unit) {
        onLocationErrorCallback = callback
    }

    override fun registerOnHeartbeatCallback(callback: (SharedHeartbeat) -> Unit) {
        onHeartbeatCallback = callback
    }

    override fun registerOnActivityChangeCallback(callback: (SharedActivityChange) -> Unit) {
        onActivityChangeCallback = callback
    }

    override fun registerOnGeofenceCallback(callback: (SharedGeofence) -> Unit) {
        onGeofenceCallback = callback
    }

    override fun registerOnMotionChangeCallback(callback: (SharedTrackingLocation) -> Unit) {
        onMotionChangeCallback = callback
    }

    private fun getAdapter(): BackgroundGeolocation = BackgroundGeolocation.getInstance(appContext)

    private fun TSLocation.parse(): SharedTrackingLocation {
        // A null UUID becomes the id "unknown". The fields read from mLocation stay null when no
        // Android Location is attached, and Float values such as accuracy and speed are widened to
        // Double.
        val sharedLocation = SharedTrackingLocation(getUUID() ?: "unknown")
        sharedLocation.timestamp = timestamp
        sharedLocation.activityName = activityName
        sharedLocation.activityConfidence = activityConfidence
        sharedLocation.latitude = mLocation?.latitude
        sharedLocation.longitude = mLocation?.longitude
        sharedLocation.altitude = mLocation?.altitude
        sharedLocation.accuracy = mLocation?.accuracy?.toDouble()
        sharedLocation.speed = mLocation?.speed?.toDouble()
        sharedLocation.isMoving = isMoving
        sharedLocation.batteryIsCharging = batteryIsCharging
        sharedLocation.batteryLevel = batteryLevel
        sharedLocation.isSample = isSample
        sharedLocation.speedAccuracy = mLocation?.speedAccuracyMetersPerSecond?.toDouble()
        // The mock flag is only available from Android 12 on
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Set only when mLocation exists, otherwise isMock keeps the default of the shared
            // model.
            mLocation?.let { sharedLocation.isMock = it.isMock }
        }
        // Stores the adapter's own JSON for the full event alongside the mapped fields.
        sharedLocation.geolocationLibEvent = SharedGeolocationLibEvent(this.toJson().toString())
        return sharedLocation
    }

    /**
     * Returns null for a null code, so callers drop the error. For example, code 1 gives
     * LocationError(1), whose event JSON is {"errorCode":1}.
     */
    private fun Int?.parse(): LocationError? {
        this ?: return null
        val sharedLocationError = LocationError(this)
        sharedLocationError.geolocationLibEvent = SharedGeolocationLibEvent(
            Json.encodeToString(
                LocationErrorData(this)
            )
        )
        return sharedLocationError
    }

    private fun HeartbeatEvent.parse(): SharedHeartbeat? {
        // A heartbeat without a location gives null, so no heartbeat callback fires.
        val tsLocation: TSLocation = location ?: return null
        val sharedHeartbeat = SharedHeartbeat(tsLocation.parse() ?: return null)
        sharedHeartbeat.geolocationLibEvent = SharedGeolocationLibEvent(this.toJson().toString())
        return sharedHeartbeat
    }

    private fun ActivityChangeEvent.parse(): SharedActivityChange? {
        // The activity name is required; if it is null, the whole event is dropped. Activity and
        // transition types may still be null.
        val sharedActivityChange = SharedActivityChange(activityName ?: return null)
        sharedActivityChange.activityType = detectedActivity?.activityType
        sharedActivityChange.transitionType = detectedActivity?.transitionType
        sharedActivityChange.geolocationLibEvent = SharedGeolocationLibEvent(this.toJson().toString())
        return sharedActivityChange
    }

    private fun GeofenceEvent.parse(): SharedGeofence? {
        // Only the geofence identifier is required; location and action are copied only when
        // present, otherwise the shared model keeps its defaults.
        val sharedGeofence = SharedGeofence(geofence?.identifier ?: return null)
        this.location?.parse()?.let { sharedGeofence.location = it }
        this.location?.geofenceAction?.let { sharedGeofence.action = it }
        sharedGeofence.geolocationLibEvent = SharedGeolocationLibEvent(this.toJson().toString())
        return sharedGeofence
    }

    /**
     * Gives the error-code JSON a named field, because a bare Int has no event JSON of its own.
     */
    @Serializable
    private class LocationErrorData(
        val errorCode: Int
    )
}
