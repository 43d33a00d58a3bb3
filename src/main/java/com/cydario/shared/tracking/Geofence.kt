package com.cydario.shared.tracking

data class Geofence(val identifier: String) {
    /**
     * Set only when the geolocation library's event carries a location.
     */
    var location: Location? = null
    var action: String? = null

    /**
     * TrackingModule forwards this unchanged with the geofence event. It may be null.
     */
    var geolocationLibEvent: GeolocationLibEvent? = null
}
