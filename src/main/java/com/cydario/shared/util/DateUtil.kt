package com.cydario.shared.util

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.datetime.toInstant

object DateUtil {

    /**
     * Returns the seconds between two ISO-8601 date strings
     */
    fun secondsBetween(timestamp1: String, timestamp2: String): Long {
        // Throws if either string is not a valid ISO-8601 instant.
        return secondsBetween(timestamp1.toInstant(), timestamp2.toInstant())
    }

    /**
     * Returns the seconds between two time Instants
     */
    fun secondsBetween(time1: Instant, time2: Instant): Long {
        // Negative when time2 is earlier; inWholeSeconds truncates toward zero, so 1.9 s gives 1.
        val duration = time2 - time1
        return duration.inWholeSeconds
    }

    /**
     * Returns the seconds elapsed since an earlier ISO-8601 timestamp (as a String)
     */
    fun secondsSince(timestamp: String): Long {
        return secondsBetween(timestamp.toInstant(), Clock.System.now())
    }
}
