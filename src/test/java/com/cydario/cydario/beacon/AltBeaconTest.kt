/*
 * Exercises the app's AltBeacon integration under Robolectric. It covers the React modules (the
 * registered one and a directly built AltBeaconModule, both called by reflection),
 * AltBeaconManager's region list and its cache in key-value storage, the library's BeaconManager,
 * and the headless tasks started for region events and recovery. device sets up BLE and location
 * permission, waits for MainApplication.onCreate's restore and recovery to finish, and stops any
 * regions left in the cache. stopAll stops monitoring, waits for the library to unbind and clears
 * the cache. Work runs on IO dispatchers and the main looper, so checks poll through await, which
 * idles the looper between tries.
 */
package com.cydario.cydario.beacon

import android.Manifest
import android.app.Instrumentation
import android.app.ForegroundServiceStartNotAllowedException
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper

import com.cydario.cydario.MainActivity
import com.cydario.cydario.MainApplication
import com.cydario.cydario.autotracking.HeadlessTrackingTask
import com.cydario.cydario.rn.headless.HeadlessMessageTask
import com.cydario.cydario.util.KeyValueStorageUtil
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableArray

import org.altbeacon.beacon.BeaconManager
import org.altbeacon.beacon.Identifier
import org.altbeacon.beacon.MonitorNotifier
import org.altbeacon.beacon.Region
import org.altbeacon.beacon.service.BeaconService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowInstrumentation
import org.robolectric.shadows.ShadowLog

/**
 * Bluetooth scanning is the device's part: the device has BLE, the user granted fine location,
 * Android binds the library's declared BeaconService (robolectric.bindRealServices), and a test
 * fires the library's registered monitor notifiers as a detection would.
 */
@RunWith(RobolectricTestRunner::class)
class AltBeaconTest {

    /** The JS caller's promise. */
    class Recorder : Promise {
        /**
         * Holds the resolved value or the reject throwable; a call that does neither leaves both
         * null.
         */
        var value: Any? = null
        var error: Throwable? = null
        override fun resolve(value: Any?) { this.value = value }
        override fun reject(code: String?, throwable: Throwable?) { error = throwable }
        override fun reject(throwable: Throwable?) { error = throwable }
    }

    /** Android refusing the beacon service's foreground start from the background (as at boot). */
    @Implements(Instrumentation::class)
    class RefusingInstrumentation : ShadowInstrumentation() {
        /**
         * Throws the platform's refusal only for BeaconService starts while refuse is set; every
         * other start goes through the normal shadow.
         */
        override fun startService(intent: Intent): ComponentName? {
            if (refuse && intent.component?.className == BeaconService::class.java.name) {
                throw ForegroundServiceStartNotAllowedException("not allowed from the background")
            }
            return super.startService(intent)
        }

        companion object {
            /**
             * Static, so the test can switch the refusal on and off around the call under test.
             */
            var refuse = false
        }
    }

    private val app = RuntimeEnvironment.getApplication() as MainApplication
    /**
     * The library's singleton for the app. The tests read its regions, notifiers, binding and
     * foreground notification.
     */
    private val library = BeaconManager.getInstanceForApplication(app)

    @Before
    fun device() {
        // Set before any binding, so that BeaconService runs its real code. Cleared again in
        // stopAll.
        System.setProperty("robolectric.bindRealServices", "true")
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // MainApplication.onCreate's restore and recovery request run on Dispatchers.IO.
        await { logged("restoreMonitoredRegionsFromCache() DONE") == 1 }
        await { KeyValueStorageUtil.getBooleanSync(RECOVERY_DONE) == true }
        // Regions another test left cached were restored by onCreate: stop them as the app would.
        cached().orEmpty().forEach { AltBeaconManager.stopMonitoringRegion(app, it) }
        // Waits until no notifier is left and the cache is empty, so each test starts with nothing
        // monitored.
        await { library.monitoringNotifiers.isEmpty() && cached().isNullOrEmpty() }
    }

    @After
    fun stopAll() {
        // Delivers pending main-thread work, such as a service connection, before stopping.
        shadowOf(Looper.getMainLooper()).idle()
        AltBeaconManager.stopMonitoringForAllRegions(app)
        await { !library.isAnyConsumerBound && library.monitoringNotifiers.isEmpty() }
        // The cache is removed too, so the next test's device finds no regions to stop.
        KeyValueStorageUtil.clearString(CACHE)
        System.clearProperty("robolectric.bindRealServices")
    }

    @Test
    fun registeredModuleMonitorsRegionsThroughTheRunningManager() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        monitorListAndStop(MainApplication.getCurrentReactContext()!!.getNativeModule("AltBeacon")!!)
    }

    @Test
    fun unregisteredKotlinModuleDoesTheSame() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // A module built outside the registry; it is expected to act the same as the registered
        // one.
        monitorListAndStop(AltBeaconModule(MainApplication.getCurrentReactContext() as ReactApplicationContext))
    }

    private fun monitorListAndStop(module: Any) {
        val dnBridge = MainApplication.getCurrentReactContext()!!.getNativeModule("DNBridge")!!
        // A region may be named by identifier or by uniqueId. Both map to uniqueId, as the van
        // entry below shows.
        assertNull(call(module, "startMonitoringForRegion", region("car", 5, 7)).error)
        val two = Arguments.makeNativeArray(listOf(region("bike", 6, 1), region("van", 6, 2, "uniqueId")))
        assertNull(call(module, "startMonitoringForRegions", two).error)
        await { library.monitoredRegions.size == 3 }
        // getMonitoredRegions returns each region as major, minor and uniqueId. The results are
        // compared as sets so order does not matter.
        assertEquals(
            setOf(json("car", 5, 7), json("bike", 6, 1), json("van", 6, 2)),
            (call(module, "getMonitoredRegions").value as ReadableArray).toArrayList().toSet()
        )
        // Starting monitoring records an init time above 0, and DNBridge then reports monitoring
        // as initiated.
        assertTrue(AltBeaconManager.getMonitoringInitTime() > 0)
        assertNotNull(call(dnBridge, "getMonitoringInitiated").value)

        // Requesting a region's state emits didDetermineState to JS, with outside as the state
        // here.
        call(module, "requestStateForRegion", region("car", 5, 7))
        assertTrue(emitted("didDetermineState with data {state=outside, region={major=5, minor=7, uniqueId=car}}"))

        call(module, "stopMonitoringForRegion", region("car", 5, 7))
        call(module, "stopMonitoringForRegions", Arguments.makeNativeArray(listOf(region("bike", 6, 1))))
        assertEquals(setOf("van"), library.monitoredRegions.map { it.uniqueId }.toSet())
        // Three regions were started but the library holds one notifier, and it still holds it
        // while van is monitored.
        assertEquals(1, library.monitoringNotifiers.size)

        // The last region stopped: notifier removed, foreground scanning off, init time cleared.
        call(module, "stopMonitoringForAllRegions")
        await { library.monitoringNotifiers.isEmpty() && AltBeaconManager.getMonitoringInitTime() == -1L }
        assertTrue(library.monitoredRegions.isEmpty())
        assertNull(library.foregroundServiceNotification)
        assertNull(call(dnBridge, "getMonitoringInitiated").value)
    }

    @Test
    fun invalidRegionsRejectWithTheirReasons() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val context = MainApplication.getCurrentReactContext()!!
        for (module in listOf(context.getNativeModule("AltBeacon")!!, AltBeaconModule(context as ReactApplicationContext))) {
            // Three cases are rejected, each with the message it causes: no identifier or
            // uniqueId, a major of 0, and an array element that is not a map. Both module forms
            // are checked.
            val noId = Arguments.makeNativeMap(mapOf("major" to 5, "minor" to 7))
            assertEquals("identifier or uniqueId has to be present", call(module, "startMonitoringForRegion", noId).error?.message)
            assertEquals("received invalid argument", call(module, "startMonitoringForRegion", region("car", 0, 7)).error?.message)
            assertEquals(
                "At least one region in the array of regions is not a proper Javascript object",
                call(module, "stopMonitoringForRegions", Arguments.makeNativeArray(listOf("car"))).error?.message
            )
        }
        // None of the rejected calls leaves a region monitored.
        assertTrue(library.monitoredRegions.isEmpty())
    }

    @Test
    fun regionEventsReachTheHeadlessTaskAndJs() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        MainApplication.getBeaconManager()!!.startMonitoringRegion(beacon("car", 5, 7))
        await { library.monitoredRegions.size == 1 }
        // Clears services started during setup, so that only the region events are read below.
        shadowOf(app).clearStartedServices()

        library.monitoringNotifiers.forEach { it.didEnterRegion(beacon("car", 5, 7)) }
        library.monitoringNotifiers.forEach { it.didExitRegion(beacon("car", 5, 7)) }
        // Enter and exit each start HeadlessTrackingTask. The loop reads their intents from the
        // queue in the order they were fired.
        for (event in listOf("did_enter_region", "did_exit_region")) {
            val extras = startedService(HeadlessTrackingTask::class.java).extras!!
            assertEquals(event, extras.getString("beacon_event"))
            assertEquals("""{"major":5,"minor":7,"uniqueId":"car"}""", extras.getString("region"))
            assertEquals("resumed", extras.getString("activity_state"))
        }

        // State from the notifier is also emitted to JS, here as inside.
        library.monitoringNotifiers.forEach { it.didDetermineStateForRegion(MonitorNotifier.INSIDE, beacon("car", 5, 7)) }
        assertTrue(emitted("didDetermineState with data {state=inside, region={major=5, minor=7, uniqueId=car}}"))
    }

    @Test
    fun monitoredRegionsSurviveARestart() {
        MainApplication.getBeaconManager()!!.startMonitoringRegion(beacon("car", 5, 7))
        MainApplication.getBeaconManager()!!.startMonitoringRegion(beacon("bike", 6, 1))
        // The cache keeps regions in start order, and the comparison here depends on that order.
        await { cached() == listOf(beacon("car", 5, 7), beacon("bike", 6, 1)) }
        shadowOf(app).clearStartedServices()

        restart()
        // Started before the restore has run, it waits for the restored regions.
        MainApplication.getBeaconManager()!!.startMonitoringRegion(beacon("van", 6, 2))
        await { library.monitoredRegions.map { it.uniqueId }.toSet() == setOf("car", "bike", "van") }
        await { cached()?.size == 3 }
        // After the restart, three regions share one notifier.
        assertEquals(1, library.monitoringNotifiers.size)
        // Recovery was already requested once: no second request.
        assertNull(shadowOf(app).allStartedServices.firstOrNull { it.component?.className == HeadlessMessageTask::class.java.name })
    }

    @Test
    fun aRegionStartedWhileTheLastStopDisablesMonitoringStaysMonitored() {
        val manager = MainApplication.getBeaconManager()!!
        // The binding must exist before the stop, or the stop would have nothing to turn off.
        manager.startMonitoringRegion(beacon("car", 5, 7))
        await { library.isAnyConsumerBound }
        manager.stopMonitoringRegion(beacon("car", 5, 7))
        // bike is started before the stop of the last region has run its course. The checks below
        // expect monitoring to stay on: one notifier, a foreground notification and an init time.
        manager.startMonitoringRegion(beacon("bike", 6, 1))
        await { cached() == listOf(beacon("bike", 6, 1)) }
        assertEquals(1, library.monitoringNotifiers.size)
        assertNotNull(library.foregroundServiceNotification)
        assertTrue(AltBeaconManager.getMonitoringInitTime() > 0)
    }

    @Test
    fun corruptCacheRestoresNothingAndMonitoringStillStarts() {
        // A string that does not parse as a region list.
        KeyValueStorageUtil.putString(CACHE, "not a region list")
        restart()
        // The count reaches 2, once from onCreate at the start of the test and once from restart.
        await { logged("restoreMonitoredRegionsFromCache() DONE") == 2 }
        assertTrue(library.monitoredRegions.isEmpty())

        MainApplication.getBeaconManager()!!.startMonitoringRegion(beacon("car", 5, 7))
        await { library.monitoredRegions.size == 1 && cached() == listOf(beacon("car", 5, 7)) }
    }

    @Test
    fun recoveryIsRequestedOnceThroughTheHeadlessMessageTaskInTheForeground() {
        // With the flag cleared, initialize requests recovery again.
        KeyValueStorageUtil.clearBoolean(RECOVERY_DONE)
        shadowOf(app).clearStartedServices()
        AltBeaconManager.initialize(app)
        await { KeyValueStorageUtil.getBooleanSync(RECOVERY_DONE) == true }
        val intent = startedService(HeadlessMessageTask::class.java)
        // The second initialize has the flag set. Its log line is awaited, and then the queue must
        // hold no further start.
        AltBeaconManager.initialize(app)
        await { logged("recoveryDone:") == 3 }
        assertNull(shadowOf(app).nextStartedService)

        // Running the captured intent starts the headless JS task with the sync request as its
        // data, under a notification on the HeadlessMessage channel.
        val service = Robolectric.buildService(HeadlessMessageTask::class.java, intent).create().startCommand(0, 1).get()
        assertTrue(ShadowLog.getLogsForTag("HeadlessJsTaskService").any {
            it.msg == "Running headless task HeadlessMessageTask with data {request_sync_monitored_regions=true}"
        })
        assertEquals("com.cydario.cydario.HeadlessMessage", shadowOf(service).lastForegroundNotification.channelId)
    }

    @Test
    @Config(shadows = [RefusingInstrumentation::class])
    fun bootReceiverRetriesAFailedForegroundStartOnBootOnly() {
        // While refuse is set, the library's foreground start fails, and the library records the
        // failure.
        RefusingInstrumentation.refuse = true
        MainApplication.getBeaconManager()!!.startMonitoringRegion(beacon("car", 5, 7))
        await { library.foregroundServiceStartFailed() }
        RefusingInstrumentation.refuse = false

        // The receiver as Android finds it in the manifest for BOOT_COMPLETED.
        val receiver = app.packageManager.queryBroadcastReceivers(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName), 0)
            .map { it.activityInfo.name }.single { it.endsWith("AltBeaconBootReceiver") }
            .let { Class.forName(it).getDeclaredConstructor().newInstance() as BroadcastReceiver }
        // A package-replaced broadcast does not retry, so the failure stays recorded.
        receiver.onReceive(app, Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        assertTrue(library.foregroundServiceStartFailed())
        // The boot broadcast retries the start, which clears the failure and monitors the region.
        receiver.onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertFalse(library.foregroundServiceStartFailed())
        await { library.monitoredRegions.size == 1 }
    }

    @Test
    fun tappingTheBeaconNotificationReachesNotificationReceiver() {
        MainApplication.getBeaconManager()!!.startMonitoringRegion(beacon("car", 5, 7))
        // Sending the notification's content intent is expected to log the tap through
        // DNLoggerImpl.
        library.foregroundServiceNotification.contentIntent.send()
        await { ShadowLog.getLogsForTag("DNLoggerImpl").any { "iBeacon monitoring notification tapped" in it.msg } }
    }

    /**
     * A new process: the library and the manager hold no regions, notifiers or binding, and
     * MainApplication.onCreate initializes the manager again.
     */
    private fun restart() {
        // The service connection the library asked for is delivered first, as on a device.
        shadowOf(Looper.getMainLooper()).idle()
        // The library loses its regions, its notifiers and its binding, and then stops foreground
        // scanning.
        library.monitoredRegions.forEach { library.stopMonitoring(it) }
        library.removeAllMonitorNotifiers()
        await { !library.isAnyConsumerBound }
        library.disableForegroundServiceScanning()
        // The manager's static monitoredRegions field is replaced by reflection with an empty
        // list, as a new process would begin.
        AltBeaconManager::class.java.getDeclaredField("monitoredRegions").apply { isAccessible = true }.set(null, mutableListOf<Region>())
        AltBeaconManager.initialize(app)
    }

    /**
     * Parses the cache with the manager's own deserializer. Returns null when nothing is cached.
     */
    private fun cached() = KeyValueStorageUtil.getStringSync(CACHE)?.let { AltBeaconManager.deserializeStringToRegionList(it) }

    /**
     * Finds the single public method with this name. When the method takes more parameters than
     * were given, the promise is appended. single fails if the name is overloaded.
     */
    private fun call(module: Any, name: String, vararg args: Any?): Recorder {
        val promise = Recorder()
        val method = module.javaClass.methods.single { it.name == name }
        method.invoke(module, *(if (method.parameterCount > args.size) arrayOf(*args, promise) else args))
        return promise
    }

    private fun startedService(service: Class<*>): Intent =
        generateSequence { shadowOf(app).nextStartedService }.first { it.component?.className == service.name }

    private fun logged(text: String) = ShadowLog.getLogsForTag("BackgroundGeolocationLogger").count { text in it.msg }

    private fun emitted(event: String) = ShadowLog.getLogsForTag("ReactNativeJS").any { it.msg == "Event $event" }

    /**
     * The key defaults to identifier; pass uniqueId to use the other form.
     */
    private fun region(id: String, major: Int, minor: Int, key: String = "identifier") =
        Arguments.makeNativeMap(mapOf(key to id, "major" to major, "minor" to minor))

    private fun json(id: String, major: Int, minor: Int) = mapOf("major" to major, "minor" to minor, "uniqueId" to id)

    /**
     * A library Region with the class's fixed UUID, and with the given major and minor as ints.
     */
    private fun beacon(id: String, major: Int, minor: Int) =
        Region(id, Identifier.parse(UUID), Identifier.fromInt(major), Identifier.fromInt(minor))

    /**
     * Polls for up to 5 s, idling the main looper on each round so that posted callbacks run.
     */
    private fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    companion object {
        /**
         * The storage key where the manager caches its monitored regions.
         */
        private const val CACHE = "monitored_regions"
        /**
         * The storage key set once the recovery request has been made.
         */
        private const val RECOVERY_DONE = "key_beacon_monitoring_recovery_done"
        private const val UUID = "F7826DA6-4FA2-4E98-8024-BC5B71E0893E"
    }
}
