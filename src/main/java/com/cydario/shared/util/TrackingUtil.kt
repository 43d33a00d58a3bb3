package com.cydario.shared.util

import com.cydario.shared.tracking.Location
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

object TrackingUtil {
    private const val LOCATION_MAX_AGE_SECONDS = 600

    /**
     * Checks if a location has a timestamp within the max age
     */
    fun isLocationValid(location: Location): Boolean {
        // A null timestamp is invalid; a malformed one makes Instant.parse throw.
        return location.timestamp?.let {
            val locationInstant = Instant.parse(it)
            // Age must be strictly under 600 s: 599 s old passes, 600 fails, and future timestamps
            // pass.
            val currentInstant = Clock.System.now()
            // Differences between epoch seconds is used here to avoid millisecond component
            return currentInstant.epochSeconds - locationInstant.epochSeconds < LOCATION_MAX_AGE_SECONDS
        } ?: false
    }
}
