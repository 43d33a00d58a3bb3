/*
 * Wraps the AltBeacon library's application-wide BeaconManager to set up iBeacon scanning, start
 * and stop region monitoring through RegionBootstrap, and forward region callbacks. initialize
 * configures the parser, exit period and scan timing; getInitialRegionBootstrap or
 * enableMonitoring then build a RegionBootstrap whose notifier, from createBootStrapNotifier, logs
 * each callback. Enter and exit events go to the headless tracking task as intent extras, while
 * state determinations are emitted to JavaScript as didDetermineState events. The monitoring start
 * time is kept in DataStoreUtil under KEY_BEACON_MONITORING_INIT_TIME, written when a bootstrap is
 * built and cleared when monitoring stops or no regions remain.
 */
package com.cydario.cydario.autotracking;

import android.app.Notification;
import android.content.Context;
import android.os.Build;

import androidx.core.util.Pair;

import com.cydario.cydario.MainActivity;
import com.cydario.cydario.MainApplication;
import com.cydario.cydario.rn.headless.HeadlessTaskUtil;
import com.cydario.cydario.util.DataStoreUtil;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.startup.BootstrapNotifier;
import org.altbeacon.beacon.startup.RegionBootstrap;

/**
 * Contains the functionality for initializing the beacon manager,
 * enabling and disabling beacon monitoring and notifying the headless task of region events
 */
public class AltBeaconManager {

    private static final String TAG = AltBeaconManager.class.getSimpleName();
    private static final String IBEACON_LAYOUT = "m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24";
    private static final int IBEACON_MONITORING_NOTIFICATION_ID = 6642585;

    public static String KEY_BEACON_MONITORING_INIT_TIME = "BEACON_MONITORING_INIT_TIME";
    /**
     * Set only by getInitialRegionBootstrap from the regions the library already reports as
     * monitored; enableMonitoring and disableMonitoring leave it unchanged.
     */
    public static int nrOfRegionsMonitored = 0;

    /**
     * Restores monitoring at startup from the regions BeaconManager already holds; a null
     * collection counts as zero regions and yields a null bootstrap.
     */
    public static RegionBootstrap getInitialRegionBootstrap(Context context) {
        BeaconManager beaconManager = BeaconManager.getInstanceForApplication(context);
        Collection<Region> monitoredRegions = beaconManager.getMonitoredRegions();
        nrOfRegionsMonitored = (monitoredRegions == null) ? 0 : monitoredRegions.size();
        return getRegionBootstrap(context, monitoredRegions);
    }

    public static RegionBootstrap getRegionBootstrap(Context context, Collection<Region> monitoredRegions) {
        // A null or empty collection skips scan setup and the notifier, clears the stored init
        // time and returns null, so callers must handle a null bootstrap.
        if (monitoredRegions != null && monitoredRegions.size() != 0) {
            setScanPeriods(context);
            DataStoreUtil.putLong(KEY_BEACON_MONITORING_INIT_TIME, new Date().getTime());
            BootstrapNotifier bootstrapNotifier = createBootStrapNotifier(context);
            // The regions are copied into a new ArrayList, so later changes to the caller's
            // collection do not reach the bootstrap.
            return new RegionBootstrap(bootstrapNotifier, new ArrayList<>(monitoredRegions));
        } else {
            // no regions to monitor, so clear the monitoring init time
            DataStoreUtil.clearLong(KEY_BEACON_MONITORING_INIT_TIME);
            return null;
        }
    }

    public static void initialize(Context context) {
        BeaconManager beaconManager = BeaconManager.getInstanceForApplication(context);
        beaconManager.setEnableScheduledScanJobs(false);

        // Enables a foreground service on the app with a notification that is
        // displayed whenever any beacon foreground service is running
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && beaconManager.getMonitoredRegions() != null && beaconManager.getMonitoredRegions().size() > 0) {
            Notification notification = NotificationUtil.buildNotificationAltBeacon(context);
            beaconManager.enableForegroundServiceScanning(notification, IBEACON_MONITORING_NOTIFICATION_ID);
        }

        // Existing parsers are removed first, so only the single layout below is used and repeated
        // calls to initialize do not stack duplicates.
        beaconManager.getBeaconParsers().clear();
        beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout(IBEACON_LAYOUT));
        // The library reports a region exit only after 40000 ms, that is 40 seconds, without
        // seeing a beacon of that region.
        BeaconManager.setRegionExitPeriod(40000);
        setScanPeriods(context);
    }

    public static void disableMonitoring(Context context, RegionBootstrap regionBootstrap) {
        BeaconManager beaconManager = BeaconManager.getInstanceForApplication(context);
        // regionBootstrap must be non-null; the bootstrap is disabled before the notifiers are
        // removed and foreground service scanning is turned off, and the stored init time is
        // cleared last.
        regionBootstrap.disable();
        beaconManager.removeAllMonitorNotifiers();
        beaconManager.disableForegroundServiceScanning();
        DataStoreUtil.clearLong(KEY_BEACON_MONITORING_INIT_TIME);
    }

    public static RegionBootstrap enableMonitoring(Context context, Region region) {
        BeaconManager beaconManager = BeaconManager.getInstanceForApplication(context);
        Notification notification = NotificationUtil.buildNotificationAltBeacon(context);
        // Unlike initialize, this enables foreground service scanning with no Android version
        // check, then builds a bootstrap for the one region, which also records the init time.
        beaconManager.enableForegroundServiceScanning(notification, IBEACON_MONITORING_NOTIFICATION_ID);
        return getRegionBootstrap(context, Arrays.asList(region));
    }

    private static void setScanPeriods(Context context) {
        BeaconManager beaconManager = BeaconManager.getInstanceForApplication(context);

        try {
            // Values are milliseconds: in the foreground 1100 ms scans run back to back with no
            // pause, while in the background each 1100 ms scan is followed by a 10000 ms pause;
            // updateScanPeriods applies them and any failure is only logged.
            beaconManager.setForegroundScanPeriod(1100);
            beaconManager.setForegroundBetweenScanPeriod(0);
            beaconManager.setBackgroundScanPeriod(1100);
            beaconManager.setBackgroundBetweenScanPeriod(10000);
            beaconManager.updateScanPeriods();
        } catch (Exception e) {
            MainApplication.getLogger().writeError("AltBeaconManager | error setting scanning periods", e);
        }
    }

    private static void emitEvent(String eventName, WritableMap eventData) {
        ReactContext reactContext = MainApplication.getCurrentReactContext();
        // Events are dropped silently when no React context exists, so JavaScript only hears state
        // determinations while the bridge is running.
        if (reactContext != null && eventData != null) {
            reactContext
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(eventName, eventData);
        }
    }

    private static void sendToHeadlessTask(String beaconEvent, Region region, String state) {
        // A null region sends nothing; otherwise the extras carry the event name, the region as
        // JSON and the activity state, and the state extra is added only when non-null and
        // non-empty.
        if (region != null) {
            List<Pair<String, String>> extras = new ArrayList<>();
            extras.add(Pair.create("beacon_event", beaconEvent));
            extras.add(Pair.create("region", AltBeaconModule.regionToJsonStr(region)));
            extras.add(Pair.create("activity_state", MainActivity.getState()));
            if (state != null && state.length() > 0) {
                extras.add(Pair.create("state", state));
            }
            HeadlessTaskUtil.startHeadlessTrackingTask(extras);
        }
    }

    private static String regionToLogString(Region region) {
        if (region != null) {
            try {
                // For a region with major 12 and minor 34 this returns ">> major: 12 | minor: 34
                // <<"; a region lacking either identifier throws inside the try and yields "null"
                // after the error is logged.
                return ">> major: " + region.getId2().toString()
                        + " | minor: " + region.getId3().toString()
                        + " <<";
            } catch (Exception e) {
                MainApplication.getLogger().writeError("AltBeaconManager # regionToLogString", e);
                return "null";
            }
        }
        return "null";
    }

    public static BootstrapNotifier createBootStrapNotifier(final Context context) {
        return new BootstrapNotifier() {
            @Override
            public Context getApplicationContext() {
                return context;
            }

            @Override
            public void didEnterRegion(final Region region) {
                MainApplication.getLogger().write("AltBeaconManager # didEnterRegion | region: " + regionToLogString(region));
                // Enter and exit go to the headless task, so they are handled even when no React
                // context exists, unlike didDetermineStateForRegion below.
                sendToHeadlessTask("didEnterRegion", region, null);
            }

            @Override
            public void didExitRegion(Region region) {
                MainApplication.getLogger().write("AltBeaconManager # didExitRegion | region: " + regionToLogString(region));
                sendToHeadlessTask("didExitRegion", region, null);
            }

            @Override
            public void didDetermineStateForRegion(int regionState, Region region) {
                MainApplication.getLogger().write("AltBeaconManager # didDetermineStateForRegion | state: " + regionState
                        + " | region: " + regionToLogString(region));

                WritableMap data = new WritableNativeMap();
                // INSIDE maps to "inside"; every other value maps to "outside".
                data.putString("state", (regionState == MonitorNotifier.INSIDE) ? "inside" : "outside");
                // The region map uses the same major, minor and uniqueId keys as regionToJsonStr,
                // so JavaScript sees one region shape from both paths.
                data.putMap("region", AltBeaconModule.regionToWritableMap(region));
                emitEvent("didDetermineState", data);
            }
        };
    }
}
