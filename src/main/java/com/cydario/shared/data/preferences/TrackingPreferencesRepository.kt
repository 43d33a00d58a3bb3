/*
 * Stores five tracking settings (four on/off flags and a variant string) in a Preferences
 * DataStore and exposes them as a flow of TrackingPreferences, with companion defaults filled in
 * for unset keys. The setters and saveTrackingPreferences each build a list of typed key-value
 * pairs and pass it to savePreferences, which launches the write on the supplied scope, so callers
 * return before anything is stored. latestTrackingPreferences reads a nullable snapshot from a
 * LatestFlowValueHolder built over the same flow.
 */
package com.cydario.shared.data.preferences

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey

import com.cydario.shared.util.LatestFlowValueHolder

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

class TrackingPreferencesRepository(
    private val dataStore: DataStore<Preferences>,
    private val scope: CoroutineScope
) {
    /**
     * Lets one list carry both Boolean and String entries while each value stays typed to its key,
     * so savePreferences can assign it without casts.
     */
    sealed class PreferenceKeyValuePair {
        data class BooleanKeyValuePair(val key: Preferences.Key<Boolean>, val value: Boolean)
            : PreferenceKeyValuePair()
        data class StringKeyValuePair(val key: Preferences.Key<String>, val value: String)
            : PreferenceKeyValuePair()
    }

    private val locationMonitoringActiveKey =
        booleanPreferencesKey("location_monitoring_active_key")

    private val drivingDetectionActiveKey =
        booleanPreferencesKey("driving_detection_active_key")

    private val activityChangeMonitoringActiveKey =
        booleanPreferencesKey("activity_change_monitoring_active_key")

    private val speedMonitoringActiveKey =
        booleanPreferencesKey("speed_monitoring_active_key")

    private val drivingDetectionModuleVariantKey =
        stringPreferencesKey("driving_detection_module_variant_key")

    /**
     * Compares all five fields, so an emission caused only by keys outside this set is dropped and
     * collectors see no repeat.
     */
    private val trackingPreferencesComparator: (TrackingPreferences, TrackingPreferences) -> Boolean =
        { old, new ->  old.locationMonitoringActive == new.locationMonitoringActive &&
                    old.drivingDetectionActive == new.drivingDetectionActive &&
                    old.activityChangeMonitoringActive == new.activityChangeMonitoringActive &&
                    old.speedMonitoringActive == new.speedMonitoringActive &&
                    old.drivingDetectionModuleVariant == new.drivingDetectionModuleVariant }

    /**
     * Each missing key falls back to its companion default, so every emitted field is set; for
     * example, an empty store emits four false flags and the variant "control".
     */
    val trackingPreferences: Flow<TrackingPreferences> =
        dataStore.data
            .map { preferences ->
                    TrackingPreferences(
                    locationMonitoringActive =
                        preferences[locationMonitoringActiveKey] ?: DEFAULT_LOCATION_MONITORING_ACTIVE,
                    drivingDetectionActive =
                        preferences[drivingDetectionActiveKey] ?: DEFAULT_DRIVING_DETECTION_ACTIVE,
                    activityChangeMonitoringActive =
                        preferences[activityChangeMonitoringActiveKey] ?: DEFAULT_ACTIVITY_CHANGE_MONITORING_ACTIVE,
                    speedMonitoringActive =
                        preferences[speedMonitoringActiveKey] ?: DEFAULT_SPEED_MONITORING_ACTIVE,
                    drivingDetectionModuleVariant =
                        preferences[drivingDetectionModuleVariantKey] ?: DEFAULT_DRIVING_DETECTION_MODULE_VARIANT,
                )
            }
            .distinctUntilChanged(trackingPreferencesComparator)

    /**
     * Must stay below trackingPreferences, because property initializers run top to bottom and the
     * flow would still be null if this were declared first.
     */
    private val latestFlowValueHolder =
        LatestFlowValueHolder(scope, trackingPreferences, null)

    /**
     * Nullable because it returns whatever the holder currently has rather than waiting on the
     * flow.
     */
    val latestTrackingPreferences: TrackingPreferences?
        get() = latestFlowValueHolder.getValue()

    /**
     * Each setter writes exactly one key; the launched edit may not have finished when the call
     * returns.
     */
    fun setLocationMonitoringStatus(active: Boolean) {
        savePreferences(
            listOf(PreferenceKeyValuePair.BooleanKeyValuePair(locationMonitoringActiveKey, active))
        )
    }

    fun setDrivingDetectionStatus(active: Boolean) {
        savePreferences(
            listOf(PreferenceKeyValuePair.BooleanKeyValuePair(drivingDetectionActiveKey, active))
        )
    }

    fun setActivityChangeMonitoringStatus(active: Boolean) {
        savePreferences(
            listOf(PreferenceKeyValuePair.BooleanKeyValuePair(activityChangeMonitoringActiveKey, active))
        )
    }

    fun setSpeedMonitoringStatus(active: Boolean) {
        savePreferences(
            listOf(PreferenceKeyValuePair.BooleanKeyValuePair(speedMonitoringActiveKey, active))
        )
    }

    fun setDrivingDetectionModuleVariant(variant: String) {
        savePreferences(
            listOf(PreferenceKeyValuePair.StringKeyValuePair(drivingDetectionModuleVariantKey, variant))
        )
    }

    /**
     * Removes the key instead of writing a value, so the flow falls back to
     * DEFAULT_DRIVING_DETECTION_MODULE_VARIANT; savePreferences cannot be used here because it
     * only assigns values.
     */
    fun clearDrivingDetectionModuleVariant() {
        scope.launch {
            dataStore.edit { preferences ->
                if (preferences.contains(drivingDetectionModuleVariantKey)) {
                    preferences.remove(drivingDetectionModuleVariantKey)
                }
            }
        }
    }

    /**
     * Null fields are skipped and their stored values stay untouched; for example, passing only
     * speedMonitoringActive = true writes that one key. If every field is null, an edit with no
     * changes is still launched.
     */
    fun saveTrackingPreferences(trackingPreferences: TrackingPreferences) {
        val preferenceKeyValuePairs = mutableListOf<PreferenceKeyValuePair>()

        trackingPreferences.locationMonitoringActive?.let {
            preferenceKeyValuePairs.add(PreferenceKeyValuePair.BooleanKeyValuePair(
                locationMonitoringActiveKey,
                it)
            )
        }

        trackingPreferences.drivingDetectionActive?.let {
            preferenceKeyValuePairs.add(PreferenceKeyValuePair.BooleanKeyValuePair(
                drivingDetectionActiveKey,
                it)
            )
        }

        trackingPreferences.activityChangeMonitoringActive?.let {
            preferenceKeyValuePairs.add(PreferenceKeyValuePair.BooleanKeyValuePair(
                activityChangeMonitoringActiveKey,
                it)
            )
        }

        trackingPreferences.speedMonitoringActive?.let {
            preferenceKeyValuePairs.add(PreferenceKeyValuePair.BooleanKeyValuePair(
                speedMonitoringActiveKey,
                it)
            )
        }

        trackingPreferences.drivingDetectionModuleVariant?.let {
            preferenceKeyValuePairs.add(PreferenceKeyValuePair.StringKeyValuePair(
                drivingDetectionModuleVariantKey,
                it)
            )
        }

        savePreferences(preferenceKeyValuePairs)
    }

    /**
     * All pairs are applied inside one DataStore edit, so a multi-field save reaches the flow as a
     * single update rather than one emission per key.
     */
    private fun savePreferences(keyValuePairs: List<PreferenceKeyValuePair>) {
        scope.launch {
            dataStore.edit { preferences ->
                keyValuePairs.forEach { pair ->
                    when (pair) {
                        is PreferenceKeyValuePair.BooleanKeyValuePair ->
                            preferences[pair.key] = pair.value
                        is PreferenceKeyValuePair.StringKeyValuePair ->
                            preferences[pair.key] = pair.value
                    }
                }
            }
        }
    }

    companion object {
        const val DEFAULT_LOCATION_MONITORING_ACTIVE = false
        const val DEFAULT_DRIVING_DETECTION_ACTIVE = false
        const val DEFAULT_ACTIVITY_CHANGE_MONITORING_ACTIVE = false
        const val DEFAULT_SPEED_MONITORING_ACTIVE = false
        /**
         * Reported whenever the variant key is absent, including after
         * clearDrivingDetectionModuleVariant.
         */
        const val DEFAULT_DRIVING_DETECTION_MODULE_VARIANT = "control"
    }
}
