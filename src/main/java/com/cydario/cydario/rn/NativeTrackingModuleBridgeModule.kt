/*
 * Lets React Native JS, under the name "NativeTrackingModuleBridge", change tracking preferences
 * and report trip start and stop to the tracking module held in MainApplication.trackingModule.
 * Each method follows the same pattern: a safe-call chain into the module, then resolve true. Any
 * Throwable is logged to BackgroundGeolocationLogger with the method name, reported to Bugsnag,
 * and answered with false. Promises are never rejected, so JS must check the boolean. A null
 * trackingModule, repository or detection module makes the call do nothing, yet it still resolves
 * true.
 */
package com.cydario.cydario.rn

import com.bugsnag.android.Bugsnag
import com.cydario.cydario.MainApplication
import com.cydario.cydario.geolib.BackgroundGeolocationLogger
import com.cydario.shared.data.preferences.TrackingPreferences
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class NativeTrackingModuleBridgeModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    /**
     * JS finds the module by this exact string, so it must stay in step with the JS side.
     */
    override fun getName(): String {
        return "NativeTrackingModuleBridge"
    }

    @ReactMethod
    fun setLocationMonitoringStatus(active: Boolean, promise: Promise) {
        try {
            // If trackingModule or its repository is null, nothing is stored but the promise below
            // still resolves true.
            MainApplication.trackingModule?.trackingPreferencesRepository?.setLocationMonitoringStatus(
                active
            )
            promise.resolve(true)
        } catch (t: Throwable) {
            BackgroundGeolocationLogger.log(
                "NativeTrackingModuleBridgeModule | " + "setLocationMonitoringStatus() EXCEPTION | " +
                        t.message
            )
            Bugsnag.notify(t)
            promise.resolve(false)
        }
    }

    @ReactMethod
    fun setDrivingDetectionStatus(active: Boolean, promise: Promise) {
        try {
            // Same pattern as setLocationMonitoringStatus: a null chain is a no-op that still
            // reports true.
            MainApplication.trackingModule?.trackingPreferencesRepository?.setDrivingDetectionStatus(
                active
            )
            promise.resolve(true)
        } catch (t: Throwable) {
            BackgroundGeolocationLogger.log(
                "NativeTrackingModuleBridgeModule | " + "setDrivingDetectionStatus() EXCEPTION | " +
                        t.message
            )
            Bugsnag.notify(t)
            promise.resolve(false)
        }
    }

    @ReactMethod
    fun setActivityChangeMonitoringStatus(active: Boolean, promise: Promise) {
        try {
            // Same pattern again, writing only the activity change flag.
            MainApplication.trackingModule?.trackingPreferencesRepository?.setActivityChangeMonitoringStatus(
                active
            )
            promise.resolve(true)
        } catch (t: Throwable) {
            BackgroundGeolocationLogger.log(
                "NativeTrackingModuleBridgeModule | " + "setActivityChangeMonitoringStatus() EXCEPTION | " +
                        t.message
            )
            Bugsnag.notify(t)
            promise.resolve(false)
        }
    }

    @ReactMethod
    fun setSpeedChangeMonitoringStatus(active: Boolean, promise: Promise) {
        try {
            // The JS-facing name setSpeedChangeMonitoringStatus maps to the repository's
            // setSpeedMonitoringStatus, so renaming either side needs this mapping kept.
            MainApplication.trackingModule?.trackingPreferencesRepository?.setSpeedMonitoringStatus(
                active
            )
            promise.resolve(true)
        } catch (t: Throwable) {
            BackgroundGeolocationLogger.log(
                "NativeTrackingModuleBridgeModule | " + "setSpeedChangeMonitoringStatus() EXCEPTION | " +
                        t.message
            )
            Bugsnag.notify(t)
            promise.resolve(false)
        }
    }

    @ReactMethod
    fun updateTrackingPreferences(
        locationMonitoringActive: Boolean,
        drivingDetectionActive: Boolean,
        activityChangeMonitoringActive: Boolean,
        speedMonitoringActive: Boolean,
        promise: Promise
    ) {
        try {
            // Saves all four flags in one call. The arguments are positional and must keep the
            // constructor's order: location, driving detection, activity change, speed. The fifth
            // constructor argument is always passed as null here.
            MainApplication.trackingModule?.trackingPreferencesRepository?.saveTrackingPreferences(
                TrackingPreferences(
                    locationMonitoringActive,
                    drivingDetectionActive,
                    activityChangeMonitoringActive,
                    speedMonitoringActive,
                    null
                )
            )
            promise.resolve(true)
        } catch (t: Throwable) {
            BackgroundGeolocationLogger.log(
                "NativeTrackingModuleBridgeModule | " + "updateTrackingPreferences() EXCEPTION | " +
                        t.message
            )
            Bugsnag.notify(t)
            promise.resolve(false)
        }
    }

    @ReactMethod
    fun tripStarted(promise: Promise) {
        try {
            // Goes to drivingDetectionModule rather than the preferences repository; if that
            // module is null, the call does nothing and still resolves true.
            MainApplication.trackingModule?.drivingDetectionModule?.tripStarted()
            promise.resolve(true)
        } catch (t: Throwable) {
            BackgroundGeolocationLogger.log(
                "NativeTrackingModuleBridgeModule | " + "tripStarted() EXCEPTION | " + t.message
            )
            Bugsnag.notify(t)
            promise.resolve(false)
        }
    }

    @ReactMethod
    fun tripStopped(promise: Promise) {
        try {
            // Counterpart of tripStarted, with the same null and error handling.
            MainApplication.trackingModule?.drivingDetectionModule?.tripStopped()
            promise.resolve(true)
        } catch (t: Throwable) {
            BackgroundGeolocationLogger.log(
                "NativeTrackingModuleBridgeModule | " + "tripStopped() EXCEPTION | " + t.message
            )
            Bugsnag.notify(t)
            promise.resolve(false)
        }
    }

    @ReactMethod
    fun setDrivingDetectionModuleVariant(
        drivingDetectionModuleVariant: String,
        promise: Promise
    ) {
        try {
            // The variant string is stored as given, with no check here on its content, including
            // when it is empty.
            MainApplication.trackingModule?.trackingPreferencesRepository?.setDrivingDetectionModuleVariant(
                drivingDetectionModuleVariant
            )
            promise.resolve(true)
        } catch (t: Throwable) {
            BackgroundGeolocationLogger.log(
                "NativeTrackingModuleBridgeModule | " + "setDrivingDetectionModuleVariant() EXCEPTION | " +
                        t.message
            )
            Bugsnag.notify(t)
            promise.resolve(false)
        }
    }

    @ReactMethod
    fun clearDrivingDetectionModuleVariant(promise: Promise) {
        try {
            // Counterpart of setDrivingDetectionModuleVariant, clearing the stored variant instead
            // of setting it.
            MainApplication.trackingModule?.trackingPreferencesRepository?.clearDrivingDetectionModuleVariant()
            promise.resolve(true)
        } catch (t: Throwable) {
            BackgroundGeolocationLogger.log(
                "NativeTrackingModuleBridgeModule | " + "clearDrivingDetectionModuleVariant() EXCEPTION | " +
                        t.message
            )
            Bugsnag.notify(t)
            promise.resolve(false)
        }
    }
}
