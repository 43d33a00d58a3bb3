/*
 * Carries one position fix with its device and activity context. Only uuid is a constructor
 * property, so the data-class equals, hashCode and copy use uuid alone and ignore every mutable
 * field below.
 */
package com.cydario.shared.tracking

data class Location(
    val uuid: String? = null,
) {
    var activityConfidence: Int? = null
    var activityName: String? = null
    var batteryIsCharging: Boolean? = null
    var batteryLevel: Double? = null
    var accuracy: Double? = null
    var altitude: Double? = null
    var isMoving: Boolean? = null
    var isMock: Boolean = false
    var isSample: Boolean = false
    var latitude: Double? = null
    var longitude: Double? = null
    var speed: Double? = null
    var speedAccuracy: Double? = null
    var timestamp: String? = null

    var geolocationLibEvent: GeolocationLibEvent? = null
}
