/*
 * Exposes beacon region monitoring to React Native JavaScript as the "AltBeacon" module. Each
 * bridge method turns JavaScript region objects into AltBeacon Region instances through
 * createRegion. It then hands them to AltBeaconManager along with the application context held by
 * MainApplication. Failures are logged. Where a Promise is given, the failure also rejects it,
 * using the method name as the error code. The companion helpers turn a Region back into a bridge
 * map or a JSON string with major, minor and uniqueId.
 */
package com.cydario.cydario.beacon

import com.cydario.cydario.MainApplication
import com.cydario.cydario.geolib.BackgroundGeolocationLogger
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.bridge.WritableNativeMap

import org.altbeacon.beacon.Identifier
import org.altbeacon.beacon.Region
import org.json.JSONObject

class AltBeaconModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    companion object {
        /**
         * Every Region built here uses this proximity UUID as its first identifier; only major,
         * minor and the unique id come from JavaScript.
         */
        private const val IBEACON_UUID = "F7826DA6-4FA2-4E98-8024-BC5B71E0893E"
        private val TAG = this::class.simpleName;

        /**
         * Reads id2 as major and id3 as minor; a region lacking either makes the call fail with a
         * null pointer exception.
         */
        fun regionToWritableMap(region: Region): WritableMap {
            val writableNativeMap = WritableNativeMap()
            writableNativeMap.putInt("major", region.id2.toInt())
            writableNativeMap.putInt("minor", region.id3.toInt())
            writableNativeMap.putString("uniqueId", region.uniqueId)
            return writableNativeMap
        }

        /**
         * Yields text such as {"major":1,"minor":2,"uniqueId":"a"}. A null uniqueId leaves that
         * key out. Any exception is logged and turned into a null result.
         */
        fun regionToJsonStr(major: Int, minor: Int, uniqueId: String?) : String? {
            try {
                val json = JSONObject()
                json.put("major", major)
                json.put("minor", minor)
                json.put("uniqueId", uniqueId)
                return json.toString()
            } catch (ex: Exception) {
                BackgroundGeolocationLogger.logError("regionToJsonStr", ex)
            }
            return null;
        }

        /**
         * Catches the failure from a missing id2 or id3 as well, so such a region is logged and
         * gives null rather than throwing.
         */
        fun regionToJsonStr(region: Region) : String? {
            try {
                return regionToJsonStr(region.id2.toInt(), region.id3.toInt(), region.uniqueId)
            } catch (ex: Exception) {
                BackgroundGeolocationLogger.logError("regionToJsonStr", ex)
            }
            return null;
        }
    }


    override fun getName(): String {
        // JavaScript reaches this module under this name through NativeModules.
        return "AltBeacon";
    }

    @ReactMethod
    fun getMonitoredRegions(promise: Promise) {
        try {
            // Resolves with one {major, minor, uniqueId} map per monitored region. A region
            // without major or minor throws inside the loop and rejects the whole call.
            val monitoredRegions: Collection<Region> =
                AltBeaconManager.getMonitoredRegions(MainApplication.appContext)
            val writableArray: WritableArray = WritableNativeArray()

            for (region in monitoredRegions) {
                writableArray.pushMap(regionToWritableMap(region))
            }
            promise.resolve(writableArray)
        } catch (ex: Exception) {
            BackgroundGeolocationLogger.logError("getMonitoredRegions", ex)
            promise.reject("getMonitoredRegions", ex);
        }
    }

    @ReactMethod
    fun startMonitoringForRegion(regionParams: ReadableMap, promise: Promise) {
        try {
            // Invalid input throws here, so the catch rejects the promise before monitoring
            // starts.
            val region = createRegion(regionParams)
            AltBeaconManager.startMonitoringRegion(MainApplication.appContext, region)
            promise.resolve(null)
        } catch (ex: Exception) {
            BackgroundGeolocationLogger.logError("startMonitoringForRegion", ex)
            promise.reject("startMonitoringForRegion", ex);
        }
    }

    @ReactMethod
    fun startMonitoringForRegions(regionsParams: ReadableArray, promise: Promise)  {
        try {
            // Regions are started one by one, so when a later element is invalid, the ones before
            // it stay monitored even though the promise is rejected.
            for (i in 0 until  regionsParams.size()) {
                if (regionsParams.isNull(i) || regionsParams.getType(i) != ReadableType.Map) {
                    throw Exception("At least one region in the array of regions is not a proper Javascript object");
                } else {
                    val regionParams = regionsParams.getMap(i)
                    // The type check above should already rule out null; this guard simply skips
                    // such an entry.
                    if (regionParams != null) {
                        val region = createRegion(regionParams)
                        AltBeaconManager.startMonitoringRegion(MainApplication.appContext, region)
                    }
                }
            }
            promise.resolve(null)
        } catch (ex: Exception) {
            BackgroundGeolocationLogger.logError("startMonitoringForRegions", ex)
            promise.reject("startMonitoringForRegions", ex);
        }
    }

    @ReactMethod
    fun stopMonitoringForRegion(regionParams: ReadableMap, promise: Promise) {
        try {
            // Built with the same fixed UUID, so a region matches one started earlier only when
            // its unique id, major and minor match too.
            val region = createRegion(regionParams)
            AltBeaconManager.stopMonitoringRegion(MainApplication.appContext, region)
            promise.resolve(null)
        } catch (ex: Exception) {
            BackgroundGeolocationLogger.logError("stopMonitoringForRegion", ex)
            promise.reject("stopMonitoringForRegion", ex);
        }
    }

    @ReactMethod
    fun stopMonitoringForRegions(regionsParams: ReadableArray, promise: Promise) {
        try {
            // Stops regions in order, so an invalid element rejects the promise after the earlier
            // regions have already been stopped.
            for (i in 0 until  regionsParams.size()) {
                if (regionsParams.isNull(i) || regionsParams.getType(i) != ReadableType.Map) {
                    throw Exception("At least one region in the array of regions is not a proper Javascript object");
                } else {
                    val regionParams = regionsParams.getMap(i)
                    if (regionParams != null) {
                        val region = createRegion(regionParams)
                        AltBeaconManager.stopMonitoringRegion(MainApplication.appContext, region)
                    }
                }
            }
            promise.resolve(null)
        } catch (ex: Exception) {
            BackgroundGeolocationLogger.logError("stopMonitoringForRegions", ex)
            promise.reject("stopMonitoringForRegions", ex);
        }
    }

    @ReactMethod
    fun stopMonitoringForAllRegions() {
        // No promise is taken, so JavaScript gets no completion or error signal, and any exception
        // here is not caught.
        AltBeaconManager.stopMonitoringForAllRegions(MainApplication.appContext)
    }

    @ReactMethod
    fun requestStateForRegion(regionParams: ReadableMap) {
        // Errors are only logged, because there is no promise to reject.
        try {
            val region = createRegion(regionParams);
            AltBeaconManager.requestStateForRegion(MainApplication.appContext, region)
        } catch (ex: Exception) {
            BackgroundGeolocationLogger.logError("requestStateForRegion", ex)
        }
    }

    /**
     * Validates a JavaScript region object. The unique id comes from "identifier", or from
     * "uniqueId" when "identifier" is absent. "major" and "minor" default to 0 when missing. The
     * final check rejects values of 0 or below, so both are required in effect and must be
     * positive.
     */
    private fun createRegion(regionParams: ReadableMap): Region {
        var uniqueId: String? = ""
        var major = 0;
        var minor = 0;

        // When "identifier" is present, "uniqueId" is never read, even if it is also set.
        if (regionParams.hasKey("identifier")) {
            if (!regionParams.isNull("identifier") && regionParams.getType("identifier") == ReadableType.String) {
                uniqueId = regionParams.getString("identifier")
            } else {
                throw Exception("identifier has to be of type String");
            }
        } else if (regionParams.hasKey("uniqueId")) {
            if (!regionParams.isNull("uniqueId") && regionParams.getType("uniqueId") == ReadableType.String) {
                uniqueId = regionParams.getString("uniqueId")
            } else {
                throw Exception("uniqueId has to be of type String");
            }
        } else {
            throw Exception("identifier or uniqueId has to be present");
        }

        if (regionParams.hasKey("major")) {
            if (!regionParams.isNull("major") && regionParams.getType("major") == ReadableType.Number) {
                major = regionParams.getInt("major");
            } else {
                throw Exception("major has to be present and of type int");
            }
        }
        if (regionParams.hasKey("minor")) {
            if (!regionParams.isNull("minor") && regionParams.getType("minor") == ReadableType.Number) {
                minor = regionParams.getInt("minor");
            } else {
                throw Exception("minor has to be present and of type int");
            }
        }

        // Example: {identifier: "a", major: 5} leaves minor at 0, so it throws "received invalid
        // argument"; an empty identifier string fails the same way.
        if (uniqueId.isNullOrEmpty() || major <= 0 || minor <= 0) {
            throw Exception("received invalid argument")
        }

        // Major and minor become integer identifiers next to the fixed UUID, matching the order
        // that regionToWritableMap reads back as id2 and id3.
        return Region(uniqueId, Identifier.parse(IBEACON_UUID), Identifier.fromInt(major), Identifier.fromInt(minor));
    }
}
