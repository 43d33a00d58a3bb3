/*
 * Four speed-based driving phases: start and stop, each with a confirmed step.
 */
package com.cydario.shared.event

enum class DrivingSpeedEvent {
    DRIVING_SPEED_START,
    DRIVING_SPEED_START_CONFIRMED,
    DRIVING_SPEED_STOP,
    DRIVING_SPEED_STOP_CONFIRMED
}
