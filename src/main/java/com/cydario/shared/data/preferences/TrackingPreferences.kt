/*
 * Holds tracking toggles and a module variant, each nullable so that an unset value stays
 * distinguishable.
 */
package com.cydario.shared.data.preferences

data class TrackingPreferences(
    val locationMonitoringActive: Boolean?,
    val drivingDetectionActive: Boolean?,
    val activityChangeMonitoringActive: Boolean?,
    val speedMonitoringActive: Boolean?,
    val drivingDetectionModuleVariant: String?,
)
