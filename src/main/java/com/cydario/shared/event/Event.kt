/*
 * Lists the events the library can report, each paired with the camel-case name used when emitting
 * it; other code compares these jsName strings rather than the enum values.
 */
package com.cydario.shared.event

/**
 * jsName is the string passed to EventEmitter, so renaming one breaks matching in
 * GeolocationEventEmitter.
 */
enum class Event(val jsName: String) {
    DRIVE_START("driveStart"),
    DRIVE_STOP("driveStop"),
    STILL_ACTIVITY_START("stillActivityStart"),
    STILL_ACTIVITY_CONFIRMED("stillActivityConfirmed"),
    STILL_ACTIVITY_STOP("stillActivityStop"),
    IN_VEHICLE_ACTIVITY_START("inVehicleActivityStart"),
    IN_VEHICLE_ACTIVITY_STOP("inVehicleActivityStop"),
    DRIVING_SPEED_START("drivingSpeedStart"),
    DRIVING_SPEED_START_CONFIRMED("drivingSpeedStartConfirmed"),
    DRIVING_SPEED_STOP("drivingSpeedStop"),
    DRIVING_SPEED_STOP_CONFIRMED("drivingSpeedStopConfirmed"),
    LOCATION_UPDATE("locationUpdate"),
    LOCATION_ERROR("locationError"),
    ACTIVITY_CHANGE("activityChange"),
    HEARTBEAT("heartbeat"),
    GEOFENCE("geofence"),
    MOTION_CHANGE("motionChange"),
}
