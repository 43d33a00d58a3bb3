/*
 * Keeps AltBeacon region monitoring in step with an in-memory list of regions and a serialized
 * copy of that list in key-value storage, so monitoring can resume after a restart. initialize
 * configures the shared BeaconManager, then restores the cached regions in the background and may
 * ask the headless task to resync them. startMonitoringRegion and stopMonitoringRegion are
 * synchronized on the object and wait for that restore before they update monitoredRegions and
 * queue a cache write. The first region turns on the notifier and foreground-service scanning, and
 * removing the last region turns them off in a separate coroutine. Enter and exit callbacks go to
 * the headless task, while state reports are emitted to JavaScript.
 */
package com.cydario.cydario.beacon

import android.content.Context
import android.util.Base64

import androidx.core.util.Pair

import com.cydario.cydario.MainActivity
import com.cydario.cydario.MainApplication
import com.cydario.cydario.geolib.BackgroundGeolocationLogger
import com.cydario.cydario.rn.headless.HeadlessTaskUtil
import com.cydario.cydario.util.BugsnagReporter
import com.cydario.cydario.util.KeyValueStorageUtil
import com.cydario.cydario.util.notification.NotificationUtil
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.modules.core.DeviceEventManagerModule

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

import kotlin.time.Duration.Companion.milliseconds

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

import org.altbeacon.beacon.BeaconManager
import org.altbeacon.beacon.BeaconParser
import org.altbeacon.beacon.MonitorNotifier
import org.altbeacon.beacon.Region

object AltBeaconManager {
    private val TAG = AltBeaconManager::class.simpleName

    private const val KEY_BEACON_MONITORING_INIT_TIME = "beacon_monitoring_init_time"
    private const val IBEACON_LAYOUT = "m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"
    private const val KEY_MONITORED_REGIONS = "monitored_regions"
    private const val KEY_BEACON_MONITORING_RECOVERY_DONE = "key_beacon_monitoring_recovery_done"
    private const val IBEACON_MONITORING_NOTIFICATION_ID = 6642585

    /**
     * With 5 attempts spaced 100 ms apart, disableMonitoring waits about half a second in all for
     * AltBeacon consumers to unbind before it gives up.
     */
    private const val DISABLE_MONITORING_REPEAT_ATTEMPTS = 5
    private val DISABLE_MONITORING_DELAY_BETWEEN_REPEAT_ATTEMPTS = 100.milliseconds

    /**
     * Holds the most recent cache write; a newer write cancels it if it is still queued.
     */
    private var updateMonitoredRegionCacheJob: Job? = null
    // Cache writes run one at a time, in the order they were requested.
    private val updateMonitoredRegionCacheDispatcher = Dispatchers.IO.limitedParallelism(1)
    /**
     * Set by initialize; start and stop join it so they never work on the list before the cached
     * regions are loaded. When initialize was not called it is null and the joins return at once.
     */
    private var restoreMonitoredRegionsJob: Job? = null
    /**
     * Set when the last region is removed; startMonitoringRegion joins it so that a disable still
     * in progress cannot undo a new first region.
     */
    private var disableMonitoringJob: Job? = null
    /**
     * Mirrors the regions started through this object; it can hold the same region more than once,
     * since startMonitoringRegion adds without checking.
     */
    private var monitoredRegions: MutableList<Region> = mutableListOf()

    fun initialize(context: Context) {
        BackgroundGeolocationLogger.log("AltBeaconManager # initialize()")

        val beaconManager = BeaconManager.getInstanceForApplication(context)
        // Scheduled scan jobs are switched off here; while regions are monitored, scanning is
        // driven by the foreground service enabled in enableMonitoring or
        // restoreMonitoredRegionsFromCache.
        beaconManager.setEnableScheduledScanJobs(false)
        // Clearing first means only the one layout below is parsed, and a repeated initialize does
        // not stack duplicate parsers.
        beaconManager.beaconParsers.clear()
        beaconManager.beaconParsers.add(BeaconParser().setBeaconLayout(IBEACON_LAYOUT))
        // A region counts as exited only after no matching beacon has been seen for 40000 ms, that
        // is 40 s.
        BeaconManager.setRegionExitPeriod(40000)

        setScanPeriods(context)

        // restore monitored regions (from cache)
        restoreMonitoredRegionsJob = CoroutineScope(Dispatchers.IO).launch {
            restoreMonitoredRegionsFromCache(context)
        }

        // ask the headless task to resync monitored regions (only until recovery is marked done)
        requestRecoverMonitoredRegionsIfAppropriate()
    }

    @Synchronized
    fun startMonitoringRegion(context: Context, region: Region) {
        BackgroundGeolocationLogger.log("AltBeaconManager # startMonitoringRegion() - ${regionToLogString(region)}")
        // Waits for the cached regions to be restored, and for a disable still under way to end.
        runBlocking {
            restoreMonitoredRegionsJob?.join()
            disableMonitoringJob?.join()
        }

        val beaconManager = BeaconManager.getInstanceForApplication(context)

        // first region to monitor -> enable monitoring (set notifier, enable foreground scan)
        if (monitoredRegions.isEmpty()) {
            enableMonitoring(context)
        }

        beaconManager.startMonitoring(region)
        monitoredRegions.add(region) // update cached regions
        updateMonitoredRegionsCache(monitoredRegions.toList())
    }

    @Synchronized
    fun stopMonitoringRegion(context: Context, region: Region) {
        BackgroundGeolocationLogger.log("AltBeaconManager # stopMonitoringRegion() - ${regionToLogString(region)}")
        // Only the restore is awaited here; a pending disable is left to run.
        runBlocking { restoreMonitoredRegionsJob?.join() }

        val beaconManager = BeaconManager.getInstanceForApplication(context)

        beaconManager.stopMonitoring(region)
        // Matches on id2 and id3 only, so every entry with that pair is removed whatever its other
        // identifiers. For example, two entries for id2 1 and id3 2 both go in one call.
        monitoredRegions.removeAll { it.id2 == region.id2 && it.id3 == region.id3 } // update cached regions
        updateMonitoredRegionsCache(monitoredRegions.toList())

        // no more monitored regions -> disable monitoring (remove notifier, disable foreground scan)
        if (monitoredRegions.isEmpty()) {
            // disableMonitoring suspends between attempts, so it runs in its own coroutine and
            // this method returns before monitoring is actually disabled; a start waits for it.
            disableMonitoringJob = CoroutineScope(Dispatchers.Default).launch {
                disableMonitoring(context)
            }
        }
    }

    /**
     * Reports what AltBeacon itself holds rather than the monitoredRegions mirror.
     */
    fun getMonitoredRegions(context: Context): Collection<Region> {
        val beaconManager = BeaconManager.getInstanceForApplication(context)

        val monitoredRegions = beaconManager.monitoredRegions

        BackgroundGeolocationLogger.log("AltBeaconManager # getMonitoredRegions() - nr of monitored regions (from AltBeacon): ${monitoredRegions.size}")
        monitoredRegions.forEach { region ->
            BackgroundGeolocationLogger.log("AltBeaconManager # getMonitoredRegions() - monitored region: ${regionToLogString(region)}")
        }

        return monitoredRegions
    }

    fun stopMonitoringForAllRegions(context: Context) {
        BackgroundGeolocationLogger.log("AltBeaconManager # stopMonitoringForAllRegions()")

        val regions = getMonitoredRegions(context)

        // Each stop takes the object lock separately; when one of them empties monitoredRegions, a
        // disable coroutine is launched.
        regions.forEach { region ->
            stopMonitoringRegion(context, region)
        }
    }

    /**
     * The answer arrives later through didDetermineStateForRegion on a registered notifier, which
     * emits didDetermineState to JavaScript.
     */
    fun requestStateForRegion(context: Context, region: Region) {
        val beaconManager = BeaconManager.getInstanceForApplication(context)
        beaconManager.requestStateForRegion(region)
    }

    suspend fun disableMonitoring(context: Context) {
        BackgroundGeolocationLogger.log("AltBeaconManager # disableMonitoring()")

        val beaconManager = BeaconManager.getInstanceForApplication(context)

        // Notifiers are removed before the wait, so callbacks stop even if the loop below gives
        // up.
        beaconManager.removeAllMonitorNotifiers()

        var isConsumerBound = beaconManager.isAnyConsumerBound

        // Example: if a consumer unbinds during the first 100 ms delay, attempt 1 sees false and
        // disables. If a consumer stays bound through all 5 checks, the loop ends after about 500
        // ms without disabling foreground scanning or clearing the cache and init time.
        for(attempt in 0 until DISABLE_MONITORING_REPEAT_ATTEMPTS) {
            BackgroundGeolocationLogger.log("AltBeaconManager # disableMonitoring() - attempt: $attempt | consumerBound: $isConsumerBound")

            if (!isConsumerBound) {
                beaconManager.disableForegroundServiceScanning()

                // Storage failures are logged and reported but still reach the break, so
                // foreground scanning stays disabled either way.
                try {
                    clearMonitoredRegionsCache()
                    KeyValueStorageUtil.clearLong(KEY_BEACON_MONITORING_INIT_TIME)
                } catch (e: Exception) {
                    BackgroundGeolocationLogger.logError("AltBeaconManager # disableMonitoring() ERROR", e)
                    BugsnagReporter.notify(e)
                }

                break
            }

            delay(DISABLE_MONITORING_DELAY_BETWEEN_REPEAT_ATTEMPTS)
            isConsumerBound = beaconManager.isAnyConsumerBound
        }
    }

    private fun enableMonitoring(context: Context) {
        BackgroundGeolocationLogger.log("AltBeaconManager # enableMonitoring()")

        val beaconManager = BeaconManager.getInstanceForApplication(context)

        // Each call adds another notifier; disableMonitoring removes all of them at once.
        beaconManager.addMonitorNotifier(createMonitorNotifier())

        // Foreground-service scanning runs with the notification built here, shown under
        // IBEACON_MONITORING_NOTIFICATION_ID.
        beaconManager.enableForegroundServiceScanning(NotificationUtil.buildNotificationAltBeacon(context), IBEACON_MONITORING_NOTIFICATION_ID)

        // Read by DNBridge's getMonitoringInitiated; disableMonitoring clears it.
        KeyValueStorageUtil.putLong(KEY_BEACON_MONITORING_INIT_TIME, System.currentTimeMillis())
    }

    private fun setScanPeriods(context: Context) {
        val beaconManager = BeaconManager.getInstanceForApplication(context)
        try {
            // In the foreground, scans of 1100 ms follow each other with no gap, so scanning is
            // continuous. In the background, a 1100 ms scan is followed by 10000 ms idle, a cycle
            // of 11.1 s. Failures are only logged and reported, and initialize continues.
            beaconManager.setForegroundScanPeriod(1100)
            beaconManager.setForegroundBetweenScanPeriod(0)
            beaconManager.setBackgroundScanPeriod(1100)
            beaconManager.setBackgroundBetweenScanPeriod(10000)
            beaconManager.updateScanPeriods()
        } catch (e: Exception) {
            BugsnagReporter.notify(e)
            BackgroundGeolocationLogger.logError("AltBeaconManager # setScanPeriods", e)
        }
    }

    /**
     * The event is dropped without error when no React context is active or params is null.
     */
    fun emitEvent(eventName: String, params: WritableMap?) {
        val reactContext = MainApplication.getCurrentReactContext()
        if (reactContext != null && params != null) {
            reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java).emit(eventName, params)
        }
    }

    fun sendToHeadlessTask(eventName: String, region: Region? = null, state: String? = null) {
        // Builds the key-value pairs passed to the headless task. "region" is always present, with
        // a null value when no region is given, while "state" is left out when it is null or
        // empty.
        val headlessEvent = ArrayList<Pair<String, String>>()
        headlessEvent.add(Pair.create("beacon_event", eventName))
        headlessEvent.add(Pair.create("region", region?.let { AltBeaconModule.regionToJsonStr(it) }))
        headlessEvent.add(Pair.create("activity_state", MainActivity.state))

        // add state if available
        if (!state.isNullOrEmpty()) {
            headlessEvent.add(Pair.create("state", state))
        }

        HeadlessTaskUtil.startHeadlessTrackingTask(headlessEvent)
    }

    /**
     * id2 and id3 are labelled major and minor; any exception while reading them yields the
     * literal "null".
     */
    fun regionToLogString(region: Region): String {
        try {
            val major = region.id2
            val minor = region.id3
            return ">> major: $major | minor: $minor <<"
        } catch (e: Exception) {
            BackgroundGeolocationLogger.logError("AltBeaconManager # regionToLogString", e)
            return "null"
        }
    }

    private fun createMonitorNotifier(): MonitorNotifier {
        return object : MonitorNotifier {

            /**
             * Enter and exit are passed to the headless task without a state value.
             */
            override fun didEnterRegion(region: Region) {
                BackgroundGeolocationLogger.log("AltBeaconManager # didEnterRegion | region: ${regionToLogString(region)}")
                sendToHeadlessTask("did_enter_region", region)
            }

            override fun didExitRegion(region: Region) {
                BackgroundGeolocationLogger.log("AltBeaconManager # didExitRegion | region: ${regionToLogString(region)}")
                sendToHeadlessTask("did_exit_region", region)
            }

            override fun didDetermineStateForRegion(state: Int, region: Region) {
                // Any state other than INSIDE is reported as outside.
                val stateStr = if (state == MonitorNotifier.INSIDE) "inside" else "outside"
                BackgroundGeolocationLogger.log("AltBeaconManager # didDetermineStateForRegion | state: $stateStr | region: ${regionToLogString(region)}")

                // The event carries the state string and the region as a map; emitEvent drops it
                // if no React context is active.
                val params = WritableNativeMap()
                params.putString("state", stateStr)
                params.putMap("region", AltBeaconModule.regionToWritableMap(region))

                emitEvent("didDetermineState", params)
            }
        }
    }

    /**
     * 1. Sets monitor notifier.
     * 2. Enable monitoring in foreground service.
     * 3. Start monitoring all regions that are received from cache - "monitored_regions" KV.
     */
    suspend fun restoreMonitoredRegionsFromCache(context: Context) {
        BackgroundGeolocationLogger.log("AltBeaconManager # restoreMonitoredRegionsFromCache()")

        try {
            val beaconManager = BeaconManager.getInstanceForApplication(context)

            val regionsList = getMonitoredRegionsFromCache()
            BackgroundGeolocationLogger.log("AltBeaconManager # restoreMonitoredRegionsFromCache() - nr of monitored regions: ${regionsList.size}")

            // An empty cache leaves the notifier and foreground scanning off;
            // startMonitoringRegion then enables them for the first new region, because
            // monitoredRegions is empty.
            if (regionsList.isNotEmpty()) {
                // Same notifier and scanning setup as enableMonitoring, but the init time is not
                // rewritten, so it keeps its earlier value.
                beaconManager.addMonitorNotifier(createMonitorNotifier())
                beaconManager.enableForegroundServiceScanning(NotificationUtil.buildNotificationAltBeacon(context), IBEACON_MONITORING_NOTIFICATION_ID)

                // start monitoring regions from cache
                regionsList.forEach { region ->
                    BackgroundGeolocationLogger.log("AltBeaconManager # restoreMonitoredRegionsFromCache() - start monitoring region: ${regionToLogString(region)}")
                    beaconManager.startMonitoring(region)
                }
            }

            // This is the only place monitoredRegions is assigned. startMonitoringRegion and
            // stopMonitoringRegion wait for this restore; a throw earlier in the try leaves it empty.
            monitoredRegions = regionsList.toMutableList()

            // The result is only logged.
            val beaconForegroundServiceStartFailed = beaconManager.foregroundServiceStartFailed()
            BackgroundGeolocationLogger.log("AltBeaconManager # restoreMonitoredRegionsFromCache() DONE - beaconForegroundServiceStartFailed: $beaconForegroundServiceStartFailed")
        } catch (e: Exception) {
            BackgroundGeolocationLogger.logError("AltBeaconManager # restoreMonitoredRegionsFromCache", e)
            BugsnagReporter.notify(e)
        }
    }

    /**
     * Updates cached monitored regions. Job is canceled if new write is requested.
     */
    private fun updateMonitoredRegionsCache(regions: List<Region>) {
        BackgroundGeolocationLogger.log("AltBeaconManager # updateMonitoredRegionsCache() - nr of regions: ${regions.size}")
        regions.forEach { region ->
            BackgroundGeolocationLogger.log("AltBeaconManager # updateMonitoredRegionsCache() - region: ${regionToLogString(region)}")
        }

        if (updateMonitoredRegionCacheJob != null) {
            BackgroundGeolocationLogger.log("AltBeaconManager # updateMonitoredRegionsCache() - cancelling currently running job")
            updateMonitoredRegionCacheJob?.cancel()
        }

        updateMonitoredRegionCacheJob = null

        // Callers pass a copy (toList), so this write sees a fixed snapshot while monitoredRegions
        // keeps changing. Cancelling the previous job stops a write that has not started; one that
        // has started finishes before this one runs.
        updateMonitoredRegionCacheJob = CoroutineScope(updateMonitoredRegionCacheDispatcher).launch {
            try {
                val regionsSerialized = serializeRegionListToString(regions)
                KeyValueStorageUtil.putString(KEY_MONITORED_REGIONS, regionsSerialized)
            } catch (e: Exception) {
                BackgroundGeolocationLogger.logError("AltBeaconManager # updateMonitoredRegionsCache", e)
                BugsnagReporter.notify(e)
            }
        }
    }

    private fun clearMonitoredRegionsCache() {
        KeyValueStorageUtil.clearString(KEY_MONITORED_REGIONS)
    }

    /**
     * A missing key gives an empty list, and a stored value that cannot be read also gives an
     * empty list through deserializeStringToRegionList.
     */
    private suspend fun getMonitoredRegionsFromCache(): List<Region> {
        BackgroundGeolocationLogger.log("AltBeaconManager # getMonitoredRegionsFromCache()")

        val serializedRegions = KeyValueStorageUtil.getString(KEY_MONITORED_REGIONS)

        return if (serializedRegions != null) {
            val cachedRegions = deserializeStringToRegionList(serializedRegions)
            cachedRegions.forEach { region ->
                BackgroundGeolocationLogger.log("AltBeaconManager # getMonitoredRegionsFromCache() - found cached region: ${regionToLogString(region)}")
            }

            cachedRegions
        } else {
            BackgroundGeolocationLogger.log("AltBeaconManager # getMonitoredRegionsFromCache() - serializedRegions is null")

            emptyList()
        }
    }

    @Throws(IOException::class)
    fun serializeRegionListToString(regions: List<Region>): String {
        // Writes the list with Java object serialization and Base64-encodes the bytes so they fit
        // a string value; closing the stream flushes it before toByteArray reads the buffer.
        val byteArrayOutputStream = ByteArrayOutputStream()
        val objectOutputStream = ObjectOutputStream(byteArrayOutputStream)
        objectOutputStream.writeObject(regions)
        objectOutputStream.close()

        // convert byte array to Base64 string
        val byteArray = byteArrayOutputStream.toByteArray()
        return Base64.encodeToString(byteArray, Base64.DEFAULT)
    }

    fun deserializeStringToRegionList(serializedRegions: String): List<Region> {
        var regions: List<Region> = emptyList()
        var objectInputStream: ObjectInputStream? = null

        try {
            // Any failure, whether bad Base64, a bad stream or the wrong type, is logged, reported
            // and turned into an empty list, so callers never see an exception.
            val byteArray = Base64.decode(serializedRegions, Base64.DEFAULT)
            val byteArrayInputStream = ByteArrayInputStream(byteArray)
            objectInputStream = ObjectInputStream(byteArrayInputStream)
            val obj = objectInputStream.readObject()

            if (obj is List<*>) {
                // Filter the list to retain only Region objects
                regions = obj.filterIsInstance<Region>()

                // If there are elements that are not Region, throw an exception
                if (regions.size != obj.size) {
                    throw IllegalArgumentException("Deserialized list contains non-Region elements")
                }
            } else {
                throw IllegalArgumentException("Deserialized object is not a List")
            }
        } catch (e: Exception) {
            BackgroundGeolocationLogger.logError("AltBeaconManager # deserializeStringToRegionList()", e)
            BugsnagReporter.notify(e)
            regions = emptyList()
        } finally {
            // The stream is closed whether reading worked or not; it stays null if construction
            // failed, and then nothing is closed.
            objectInputStream?.close()
        }

        return regions
    }

    fun getMonitoringInitTime(): Long {
        // -1 is passed as the fallback for when no init time is stored, as after disableMonitoring
        // cleared it.
        return KeyValueStorageUtil.getLongSync(KEY_BEACON_MONITORING_INIT_TIME, -1)
    }

    private fun requestRecoverMonitoredRegionsIfAppropriate() {
        BackgroundGeolocationLogger.log("AltBeaconManager # requestRecoverMonitoredRegionsIfAppropriate()")
        CoroutineScope(Dispatchers.IO).launch {
            // Comparing with != true means both false and a missing value send the request.
            val recoveryDone = KeyValueStorageUtil.getBooleanSync(KEY_BEACON_MONITORING_RECOVERY_DONE)
            BackgroundGeolocationLogger.log("AltBeaconManager # requestRecoverMonitoredRegionsIfAppropriate() - recoveryDone: $recoveryDone")
            if (recoveryDone != true) {
                val messageData = listOf(Pair.create("request_sync_monitored_regions", "true"))
                HeadlessTaskUtil.startHeadlessMessageTask(messageData)
            }

            // mark recovery as done
            KeyValueStorageUtil.putBoolean(KEY_BEACON_MONITORING_RECOVERY_DONE, true)
        }
    }
}
