/*
 * Exposes a React Native module named DNBridge whose methods let JavaScript trigger trip and
 * motion events, query activity and monitoring state, open system settings and manage the log.
 * Every trip, motion, shortcut and region-response method funnels into sendToHeadlessTask. That
 * method packs an event name, at most one extra value and the current activity state into intent
 * extras and starts the headless tracking task. Query and settings methods instead resolve a
 * promise with a value read from MainActivity, the beacon manager or the logger.
 */
package com.cydario.cydario;

import androidx.core.util.Pair;

import com.cydario.cydario.autotracking.AltBeaconModule;
import com.cydario.cydario.beacon.AltBeaconManager;
import com.cydario.cydario.data.model.LogEntry;
import com.cydario.cydario.rn.headless.HeadlessTaskUtil;
import com.cydario.cydario.util.DataStoreUtil;
import com.cydario.cydario.util.DateUtil;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import org.json.JSONArray;

public class DNBridgeModule extends ReactContextBaseJavaModule {
    public DNBridgeModule(ReactApplicationContext context) {
        super(context);
    }

    @Override
    @Nonnull
    public String getName() {
        return "DNBridge";
    }

    @ReactMethod
    public void startTripButton(String vehicleId) {
        // A null vehicleId sends no vehicle_id extra at all rather than an empty one;
        // startTripShortcut follows the same rule.
        Pair<String, String> vehicleIdPair = (vehicleId != null) ? Pair.create("vehicle_id", vehicleId) : null;
        sendToHeadlessTask("start_button", vehicleIdPair);
    }

    @ReactMethod
    public void stopTripButton() {
        sendToHeadlessTask("stop_button", null);
    }

    @ReactMethod
    public void startTripMotion(String motionStartDataJson) {
        // The motion start data is passed on as an opaque JSON string and is not parsed or checked
        // here; null sends no motion_start_data extra.
        Pair<String, String> motionStartDataPair = (motionStartDataJson != null) ? Pair.create("motion_start_data", motionStartDataJson) : null;
        sendToHeadlessTask("start_motion", motionStartDataPair);
    }

    @ReactMethod
    public void stopTripMotion() {
        sendToHeadlessTask("stop_motion", null);
    }

    @ReactMethod
    public void stopTripFromNotification() {
        sendToHeadlessTask("stop_from_notification", null);
    }

    @ReactMethod
    public void initiateMotionMonitoring() {
        sendToHeadlessTask("initiate_motion_monitoring", null);
    }

    @ReactMethod
    public void appLaunchCompleted() {
        sendToHeadlessTask("app_launch_completed", null);
    }

    @ReactMethod
    public void startTripShortcut(String vehicleId) {
        Pair<String, String> vehicleIdPair = (vehicleId != null) ? Pair.create("vehicle_id", vehicleId) : null;
        sendToHeadlessTask("start_shortcut", vehicleIdPair);
    }

    @ReactMethod
    public void stopTripShortcut() {
        sendToHeadlessTask("stop_shortcut", null);
    }

    @ReactMethod
    public void enterRegionFromStateForRegionResponse(int major, int minor, String uniqueId) {
        // The region is rebuilt from its parts into the same JSON form AltBeaconManager sends for
        // enter and exit events, so the headless task receives one region shape; if serialization
        // fails the region extra carries null.
        String regionJsonStr = AltBeaconModule.regionToJsonStr(major, minor, uniqueId);
        Pair<String, String> nameValuePair = Pair.create("region", regionJsonStr);
        sendToHeadlessTask("enter_region_from_state_for_region_response", nameValuePair);
    }

    @ReactMethod
    public void exitRegionFromStateForRegionResponse(int major, int minor, String uniqueId) {
        String regionJsonStr = AltBeaconModule.regionToJsonStr(major, minor, uniqueId);
        Pair<String, String> nameValuePair = Pair.create("region", regionJsonStr);
        sendToHeadlessTask("exit_region_from_state_for_region_response", nameValuePair);
    }

    @ReactMethod
    public void getActivityState(Promise promise) {
        promise.resolve(MainActivity.getState());
    }

    @ReactMethod
    public void getMonitoringInitiated(Promise promise) {
        long millis = AltBeaconManager.INSTANCE.getMonitoringInitTime();
        // A non-positive timestamp counts as no monitoring start and resolves null instead of a
        // date string.
        String date = (millis > 0) ? DateUtil.timestampToDateStr(millis) : null;
        promise.resolve(date);
    }

    @ReactMethod
    public void requestDisableBatteryOptimization(Promise promise) {
        promise.resolve(MainActivity.showDisableBatteryOptimizationDialog());
    }

    @ReactMethod
    public void requestEnableBluetooth(Promise promise) {
        promise.resolve(MainActivity.requestEnableBluetooth());
    }

    @ReactMethod
    public void navigateToSettingsHome(Promise promise) {
        promise.resolve(MainActivity.navigateToSettingsHome());
    }

    @ReactMethod
    public void navigateToBatterySaverSettings(Promise promise) {
        promise.resolve(MainActivity.navigateToBatterySaverSettings());
    }

    // LOGGING

    @ReactMethod
    public void setLogMaxDays(int maxDays) {
        // clear log if number of days is set to 0
        if (maxDays == 0) {
            // Zero days clears the stored log first; the value is then persisted under
            // LOG_MAX_DAYS before the logger is told the limit changed.
            MainApplication.getLogger().clear();
        }
        DataStoreUtil.putInt("LOG_MAX_DAYS", maxDays);
        MainApplication.getLogger().logMaxDaysChanged();
    }

    @ReactMethod
    public void getLog(Promise promise) {
        List<LogEntry> log = MainApplication.getLogger().getLog();
        JSONArray dataList = new JSONArray();
        for (LogEntry logEntry : log) {
            // Each entry becomes one string, formatted timestamp then text joined by " | "; the
            // promise resolves with the JSON array text, so an empty log yields "[]".
            String entryStr = DateUtil.dateToDateStr(logEntry.getTimestamp()) + " | " + logEntry.getText();
            dataList.put(entryStr);
        }
        promise.resolve(dataList.toString());
    }

    @ReactMethod
    public void clearLog() {
        MainApplication.getLogger().clear();
    }

    private void sendToHeadlessTask(
            String explicitEvent,
            Pair<String, String> additionalExtra) {

        // Extras are added in the order event name, optional extra, activity state; for example
        // startTripButton("v1") yields explicit_event=start_button, vehicle_id=v1 and
        // activity_state set to the current MainActivity.getState().
        List<Pair<String, String>> extras = new ArrayList<>();
        extras.add(Pair.create("explicit_event", explicitEvent));
        if (additionalExtra != null) {
            extras.add(additionalExtra);
        }
        extras.add(Pair.create("activity_state", MainActivity.getState()));
        HeadlessTaskUtil.startHeadlessTrackingTask(extras);
    }
}
