/*
 * Exposes a React Native module named AltBeacon that turns JavaScript region objects into
 * AltBeacon Region instances and starts, stops, lists and queries their monitoring. createRegion
 * validates each object and binds it to the fixed IBEACON_UUID. Start and stop requests go to the
 * DNBeaconManager from MainApplication and are skipped silently when that is null, while listing
 * and state requests go straight to the library's BeaconManager. The static converters turn a
 * Region into a WritableMap or a JSON string with major, minor and uniqueId keys and are shared
 * with AltBeaconManager and DNBridgeModule.
 */
package com.cydario.cydario.autotracking;

import com.cydario.cydario.MainApplication;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;

import java.util.Collection;

import javax.annotation.Nonnull;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.Region;
import org.json.JSONObject;

/**
 * Contains the functionality for creating regions and starting and stopping their monitoring
 */
public class AltBeaconModule extends ReactContextBaseJavaModule {

    /**
     * Kept to look up the application-wide BeaconManager in the listing, stop-all and state
     * methods.
     */
    private final ReactApplicationContext reactContext;
    private static final String TAG = AltBeaconPackage.class.getSimpleName();
    private static final String IBEACON_UUID = "F7826DA6-4FA2-4E98-8024-BC5B71E0893E";

    public AltBeaconModule(ReactApplicationContext context) {
        super(context);
        this.reactContext = context;
    }

    @Override
    @Nonnull
    public String getName() {
        return "AltBeacon";
    }

    @ReactMethod
    public void getMonitoredRegions(Promise promise) {
        try {
            BeaconManager beaconManager = BeaconManager.getInstanceForApplication(reactContext);
            Collection<Region> monitoredRegionsList = beaconManager.getMonitoredRegions();
            WritableArray arr = new WritableNativeArray();
            // Each monitored region is converted with regionToWritableMap; any exception is logged
            // and then rejects the promise with the method name as code.
            for (Region r : monitoredRegionsList) {
                WritableMap region = regionToWritableMap(r);
                arr.pushMap(region);
            }
            promise.resolve(arr);
        } catch (Exception e) {
            MainApplication.getLogger().writeError("getMonitoredRegions", e);
            promise.reject("getMonitoredRegions", e);
        }
    }

    @ReactMethod
    public void startMonitoringForRegion(ReadableMap regionJson, Promise promise) {
        try {
            // A validation failure in createRegion throws and rejects the promise; a null
            // DNBeaconManager still resolves, so JavaScript gets no sign the region was not
            // started.
            Region region = createRegion(regionJson);
            DNBeaconManager beaconManager = MainApplication.getBeaconManager();
            if (beaconManager != null) {
                beaconManager.startMonitoringRegion(region);
            }
            promise.resolve(null);
        } catch (Exception e) {
            MainApplication.getLogger().writeError("startMonitoringForRegion", e);
            promise.reject("startMonitoringForRegion", e);
        }
    }

    @ReactMethod
    public void startMonitoringForRegions(ReadableArray regionsList, Promise promise) {
        try {
            // Regions are started one at a time, so a non-object entry at index i rejects the
            // promise after the entries before it were already started; a null entry counts as
            // non-object because its type is taken as null.
            for (int i = 0; i < regionsList.size(); i++) {
                ReadableType curReadableType = regionsList.isNull(i) ? null : regionsList.getType(i);

                if (curReadableType != ReadableType.Map) {
                    throw new Exception("At least one region in the array of regions is not a proper Javascript object");
                }

                Region region = createRegion(regionsList.getMap(i));
                DNBeaconManager beaconManager = MainApplication.getBeaconManager();
                if (beaconManager != null) {
                    beaconManager.startMonitoringRegion(region);
                }
            }
            promise.resolve(null);
        } catch (Exception e) {
            MainApplication.getLogger().writeError("startMonitoringForRegions", e);
            promise.reject("startMonitoringForRegions", e);
        }
    }

    @ReactMethod
    public void stopMonitoringForRegion(ReadableMap regionJson, Promise promise) {
        try {
            Region region = createRegion(regionJson);
            DNBeaconManager beaconManager = MainApplication.getBeaconManager();
            if (beaconManager != null) {
                beaconManager.stopMonitoringRegion(region);
            }
            promise.resolve(null);
        } catch (Exception e) {
            MainApplication.getLogger().writeError("stopMonitoringForRegion", e);
            promise.reject("stopMonitoringForRegion", e);
        }
    }

    @ReactMethod
    public void stopMonitoringForRegions(ReadableArray regionsList, Promise promise) {
        try {
            // Same order as startMonitoringForRegions: a bad entry ends the loop after earlier
            // regions were already stopped.
            for (int i = 0; i < regionsList.size(); i++) {
                ReadableType curReadableType = regionsList.isNull(i) ? null : regionsList.getType(i);

                if (curReadableType != ReadableType.Map) {
                    throw new Exception("At least one region in the array of regions is not a proper Javascript object");
                }

                Region region = createRegion(regionsList.getMap(i));
                DNBeaconManager beaconManager = MainApplication.getBeaconManager();
                if (beaconManager != null) {
                    beaconManager.stopMonitoringRegion(region);
                }
            }
            promise.resolve(null);
        } catch (Exception e) {
            MainApplication.getLogger().writeError("stopMonitoringForRegions", e);
            promise.reject("stopMonitoringForRegions", e);
        }
    }

    @ReactMethod
    public void stopMonitoringForAllRegions() {
        BeaconManager beaconManager = BeaconManager.getInstanceForApplication(reactContext);
        Collection<Region> monitoredRegionsList = beaconManager.getMonitoredRegions();
        // Regions come from the library's own list rather than createRegion, so they are stopped
        // as stored without validation, and with no promise nothing is reported back to
        // JavaScript.
        for (Region region : monitoredRegionsList) {
            DNBeaconManager dnBeaconManager = MainApplication.getBeaconManager();
            if (dnBeaconManager != null) {
                dnBeaconManager.stopMonitoringRegion(region);
            }
        }
    }

    @ReactMethod
    public void requestStateForRegion(ReadableMap regionJson) {
        try {
            BeaconManager beaconManager = BeaconManager.getInstanceForApplication(reactContext);
            // The answer arrives later through the didDetermineStateForRegion callback of
            // registered notifiers, not as a return value; errors, including invalid input, are
            // only logged.
            beaconManager.requestStateForRegion(createRegion(regionJson));
        } catch (Exception e) {
            MainApplication.getLogger().writeError("requestStateForRegion", e);
        }
    }

    /**
     * identifier takes precedence over uniqueId when both keys exist, and the chosen key must hold
     * a non-null string; major and minor default to 0 when absent but must be numbers when
     * present.
     */
    private Region createRegion(ReadableMap regionJson) throws Exception {
        String identifier = null;
        if (regionJson.hasKey("identifier")) {
            ReadableType curReadableType = regionJson.isNull("identifier") ? null : regionJson.getType("identifier");

            if (curReadableType != ReadableType.String) {
                throw new Exception("identifier has to be of type String");
            }
            identifier = regionJson.getString("identifier");
        } else if (regionJson.hasKey("uniqueId")) {
            ReadableType curReadableType = regionJson.isNull("uniqueId") ? null : regionJson.getType("uniqueId");

            if (curReadableType != ReadableType.String) {
                throw new Exception("uniqueId has to be of type String");
            }
            identifier = regionJson.getString("uniqueId");
        } else {
            throw new Exception("identifier or uniqueId has to be present");
        }

        int major = 0;
        if (regionJson.hasKey("major")) {
            ReadableType curReadableType = regionJson.isNull("major") ? null : regionJson.getType("major");

            if (curReadableType != ReadableType.Number) {
                throw new Exception("major has to be present and of type int");
            }
            major = regionJson.getInt("major");
        }

        int minor = 0;
        if (regionJson.hasKey("minor")) {
            ReadableType curReadableType = regionJson.isNull("minor") ? null : regionJson.getType("minor");

            if (curReadableType != ReadableType.Number) {
                throw new Exception("minor has to be present and of type int");
            }
            minor = regionJson.getInt("minor");
        }

        // An empty identifier or a major or minor of zero or less is rejected, so both numbers are
        // required in effect; for example {uniqueId: "a", major: 1, minor: 2} gives Region("a",
        // IBEACON_UUID, 1, 2), while {identifier: "a", major: 1} keeps minor at 0 and throws.
        if (identifier != null && identifier.length() > 0 && major > 0 && minor > 0) {
            return new Region(identifier, Identifier.parse(IBEACON_UUID), Identifier.fromInt(major), Identifier.fromInt(minor));
        } else {
            throw new Exception("received invalid argument");
        }
    }

    public static WritableMap regionToWritableMap(Region region) {
        WritableMap regionMap = new WritableNativeMap();
        // The second and third identifiers are read as major and minor, matching the constructor
        // order used in createRegion.
        regionMap.putInt("major", region.getId2().toInt());
        regionMap.putInt("minor", region.getId3().toInt());
        regionMap.putString("uniqueId", region.getUniqueId());
        return regionMap;
    }

    /**
     * For major 3, minor 7 and uniqueId "r1" this returns a JSON object string with those three
     * fields; on failure the error is logged and null is returned, which callers pass on
     * unchanged.
     */
    public static String regionToJsonStr(int major, int minor, String uniqueId) {
        try {
            JSONObject regionJson = new JSONObject();
            regionJson.put("major", major);
            regionJson.put("minor", minor);
            regionJson.put("uniqueId", uniqueId);
            return regionJson.toString();
        } catch (Exception e) {
            MainApplication.getLogger().writeError("regionToJsonStr", e);
        }
        return null;
    }

    public static String regionToJsonStr(Region region) {
        try {
            // A region without a second or third identifier throws here; the error is logged and
            // null is returned instead of propagating.
            return regionToJsonStr(region.getId2().toInt(), region.getId3().toInt(), region.getUniqueId());
        } catch (Exception e) {
            MainApplication.getLogger().writeError("regionToJsonStr", e);
        }
        return null;
    }
}
