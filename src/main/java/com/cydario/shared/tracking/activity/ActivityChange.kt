/*
 * Holds one activity report: a name fixed at construction, plus optional type, confidence,
 * transition and event fields filled in later.
 */
package com.cydario.shared.tracking.activity

import com.cydario.shared.tracking.GeolocationLibEvent

data class ActivityChange(
    val activityName: String,
) {
    var activityType: Int? = null
    var confidence: Int? = null
    var transitionType: Int? = null
    var geolocationLibEvent: GeolocationLibEvent? = null
}
