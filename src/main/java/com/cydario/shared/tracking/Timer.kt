/*
 * Schedules, cancels and checks delayed callbacks, each keyed by a string id.
 */
package com.cydario.shared.tracking

interface Timer {
    fun setTimeout(id: String, callback: () -> Unit, delayMillis: Long)
    fun clearTimeout(id: String)
    fun isTimeoutSet(id: String): Boolean
}
