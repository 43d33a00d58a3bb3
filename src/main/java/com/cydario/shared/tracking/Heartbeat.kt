/*
 * Heartbeat location whose payload stays null until assigned after construction.
 */
package com.cydario.shared.tracking

data class Heartbeat(val location: Location) {
    var geolocationLibEvent: GeolocationLibEvent? = null
}
