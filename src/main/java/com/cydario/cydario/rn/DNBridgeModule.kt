/*
 * Lets React Native JS, under the name "DNBridge", send trip and monitoring events to the headless
 * tracking task, and read or change app state through static helpers on MainActivity and
 * AltBeaconManager. Every event method funnels into sendToHeadlessTrackingTask. That method builds
 * an ordered list of string pairs: the explicit event name, at most one pair specific to the
 * method, then the current activity state. The promise methods always resolve with the helper's
 * result and never reject.
 */
package com.cydario.cydario.rn

import androidx.core.util.Pair
import com.cydario.cydario.MainActivity
import com.cydario.cydario.beacon.AltBeaconManager
import com.cydario.cydario.beacon.AltBeaconModule
import com.cydario.cydario.rn.headless.HeadlessTaskUtil
import com.cydario.cydario.util.DateUtil
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class DNBridgeModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {
    /**
     * JS looks the module up by this exact string, so renaming it breaks every JS caller of
     * DNBridge.
     */
    override fun getName(): String {
        return "DNBridge"
    }

    //Start trip via button
    @ReactMethod
    fun startTripButton(vehicleId: String?) {
        // When vehicleId is null the vehicle_id key is left out entirely, so the task receives
        // only explicit_event and activity_state.
        sendToHeadlessTrackingTask(
            "start_button",
            if (vehicleId != null) Pair.create("vehicle_id", vehicleId) else null
        )
    }

    //Start trip via device
    @ReactMethod
    fun startTripDevice(deviceStartDataJson: String?) {
        // The device start data is passed through as the raw JSON string JS sent; it is not parsed
        // or checked here.
        sendToHeadlessTrackingTask(
            "start_device",
            if (deviceStartDataJson != null) Pair.create(
                "device_start_data",
                deviceStartDataJson
            ) else null
        )
    }

    //Start trip via motion
    @ReactMethod
    fun startTripMotion(motionStartDataJson: String?) {
        sendToHeadlessTrackingTask(
            "start_motion",
            if (motionStartDataJson != null) Pair.create(
                "motion_start_data",
                motionStartDataJson
            ) else null
        )
    }

    //Start trip via shortcut
    @ReactMethod
    fun startTripShortcut() {
        // A shortcut start carries no payload, so only the event name and the activity state are
        // sent.
        sendToHeadlessTrackingTask("start_shortcut", null)
    }

    // Initiate motion monitoring update
    @ReactMethod
    fun initiateMotionMonitoring(context: String?) {
        sendToHeadlessTrackingTask(
            "initiate_motion_monitoring",
            if (context != null) Pair.create("context", context) else null
        )
    }

    //Send user login signal
    @ReactMethod
    fun userLogin() {
        sendToHeadlessTrackingTask("user_login", null)
    }

    //Enter region from state for region response
    @ReactMethod
    fun enterRegionFromStateForRegionResponse(major: Int, minor: Int, uniqueId: String?) {
        // The region is encoded to JSON before sending; if regionToJsonStr returns null, no event
        // is sent at all, and JS gets no signal because there is no promise.
        val regionJson: String? = AltBeaconModule.regionToJsonStr(major, minor, uniqueId)
        if (regionJson != null) {
            val extra: Pair<String, String> = Pair.create("region", regionJson)
            sendToHeadlessTrackingTask("enter_region_from_state_for_region_response", extra)
        }
    }

    //Exit region from state for region response
    @ReactMethod
    fun exitRegionFromStateForRegionResponse(major: Int, minor: Int, uniqueId: String?) {
        // Mirrors the enter case: same encoding and the same silent skip on null, with only the
        // event name differing.
        val regionJson: String? = AltBeaconModule.regionToJsonStr(major, minor, uniqueId)
        if (regionJson != null) {
            val extra: Pair<String, String> = Pair.create("region", regionJson)
            sendToHeadlessTrackingTask("exit_region_from_state_for_region_response", extra)
        }
    }

    //Get activity state
    @ReactMethod
    fun getActivityState(promise: Promise) {
        // Resolves the same MainActivity.state value that sendToHeadlessTrackingTask attaches as
        // activity_state, read at call time.
        promise.resolve(MainActivity.state)
    }

    //Get monitoring initiated
    @ReactMethod
    fun getMonitoringInitiated(promise: Promise) {
        // Only a positive time counts as initiated: 0 or a negative value resolves to null in JS,
        // and for example any time above 0 resolves to the string from
        // DateUtil.timestampToDateStr.
        val value: Long = AltBeaconManager.getMonitoringInitTime()
        promise.resolve(if (value > 0) DateUtil.timestampToDateStr(value) else null)
    }

    //Request disable battery optimization
    @ReactMethod
    fun requestDisableBatteryOptimization(promise: Promise) {
        // Resolves with whatever value the MainActivity helper returns.
        promise.resolve(MainActivity.showDisableBatteryOptimizationDialog())
    }

    //Request enable bluetooth
    @ReactMethod
    fun requestEnableBluetooth(promise: Promise) {
        promise.resolve(MainActivity.requestEnableBluetooth())
    }

    //Navigate to settings home
    @ReactMethod
    fun navigateToSettingsHome(promise: Promise) {
        promise.resolve(MainActivity.navigateToSettingsHome())
    }

    //Navigate to battery saver settings
    @ReactMethod
    fun navigateToBatterySaverSettings(promise: Promise) {
        promise.resolve(MainActivity.navigateToBatterySaverSettings())
    }

    /**
     * Order is fixed: explicit_event first, the optional extra second, activity_state last, so
     * each event carries both the event name and the current state.
     */
    private fun sendToHeadlessTrackingTask(explicitEvent: String, extra: Pair<String, String>?) {
        val extras: MutableList<Pair<String, String>> = ArrayList<Pair<String, String>>()
        extras.add(Pair.create("explicit_event", explicitEvent))
        if (extra != null) extras.add(extra)
        extras.add(Pair.create("activity_state", MainActivity.state))
        HeadlessTaskUtil.startHeadlessTrackingTask(extras)
    }
}
