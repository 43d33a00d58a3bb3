/*
 * Stand-in for the Transistor background-geolocation library (licensed, not served).
 * Receives geofence events; a single method, so a Kotlin lambda converts to it.
 */
package com.transistorsoft.locationmanager.adapter.callback;

import com.transistorsoft.locationmanager.event.GeofenceEvent;

public interface TSGeofenceCallback {

    void onGeofence(GeofenceEvent event);
}
