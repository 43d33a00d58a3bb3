/*
 * Callback registration points that a geolocation backend exposes, one handler per event kind;
 * motion changes arrive as a Location, just like location updates.
 */
package com.cydario.shared.tracking

import com.cydario.shared.tracking.activity.ActivityChange

interface GeolocationLib {
    fun registerOnActivityChangeCallback(callback: (ActivityChange) -> Unit)
    fun registerOnGeofenceCallback(callback: (Geofence) -> Unit)
    fun registerOnHeartbeatCallback(callback: (Heartbeat) -> Unit)
    fun registerOnLocationErrorCallback(callback: (LocationError) -> Unit)
    fun registerOnLocationUpdateCallback(callback: (Location) -> Unit)
    fun registerOnMotionChangeCallback(callback: (Location) -> Unit)
}
