/*
 * Wraps an integer error code. Equality compares only error, never geolocationLibEvent.
 */
package com.cydario.shared.tracking

data class LocationError(
    val error: Int,
) {
    var geolocationLibEvent: GeolocationLibEvent? = null
}
