/*
 * Starts the process-wide services when the application is created and exposes them through static
 * companion members, so Java code and React Native modules can reach them without a Context.
 * onCreate fills the companion fields first, then starts crash reporting, the diagnostic logger
 * (with its start-up cleanup), the beacon manager and the tracking module, in that order. Until
 * onCreate runs, getLogger returns a dummy logger, getBeaconManager and getCurrentReactContext
 * return null, trackingModule is null, and reading appContext throws. The React Native host
 * supplies the native packages whose modules JavaScript can call.
 */
package com.cydario.cydario

import android.app.Application
import android.content.Context
import android.util.Log

import com.bugsnag.android.Bugsnag
import com.cydario.cydario.autotracking.AltBeaconPackage
import com.cydario.cydario.autotracking.DNBeaconManager
import com.cydario.cydario.autotracking.createTrackingModule
import com.cydario.cydario.beacon.AltBeaconManager
import com.cydario.cydario.data.db.AppDatabase
import com.cydario.cydario.rn.NativeModulesPackage
import com.cydario.cydario.util.DNLogger
import com.cydario.cydario.util.DNLoggerDummy
import com.cydario.cydario.util.DNLoggerImpl
import com.cydario.shared.tracking.TrackingModule
import com.cyvazo.reactnative.SmartlookAnalyticsPackage
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.ReactContext

import org.altbeacon.beacon.Region

class MainApplication : Application(), ReactApplication {

    private val mReactNativeHost: ReactNativeHost = object : ReactNativeHost(this) {
        // Each package listed here contributes native modules to the React instance; a module not
        // listed cannot be looked up from the React context.
        override fun getPackages(): List<ReactPackage> = listOf(
            DNBridgePackage(),
            AltBeaconPackage(),
            ForegroundServicePackage(),
            SmartlookAnalyticsPackage(),
            NativeModulesPackage(),
        )
    }

    override fun getReactNativeHost(): ReactNativeHost = mReactNativeHost

    override fun onCreate() {
        super.onCreate()
        // The static fields are set before any service starts, because the later steps and the
        // companion getters read them.
        instance = this
        appContext = applicationContext
        // Milliseconds since the epoch at process start.
        appCreatedTime = System.currentTimeMillis()

        // Bugsnag starts before the logger, beacon and tracking setup, so it is already running
        // while they start.
        Bugsnag.start(this)

        val dnLogger = DNLoggerImpl(appContext)
        // From here on getLogger returns the real logger instead of the dummy.
        logger = dnLogger
        // Room refuses the main thread, so the start-up cleanup runs on the database executor.
        AppDatabase.databaseWriteExecutor.execute { dnLogger.cleanup() }

        // The beacon manager is started before the tracking module is created.
        AltBeaconManager.initialize(appContext)
        Log.i(TAG, "beacon manager initialized")

        // trackingModule stays null until this line has run.
        trackingModule = createTrackingModule(appContext)
        Log.i(TAG, "tracking module created")
    }

    companion object {
        private const val TAG = "MainApplication"

        private var instance: MainApplication? = null
        /**
         * The dummy default means getLogger never returns null, even before onCreate.
         */
        private var logger: DNLogger = DNLoggerDummy()

        @JvmStatic
        lateinit var appContext: Context
            /**
             * lateinit: reading appContext before onCreate has run throws
             * UninitializedPropertyAccessException.
             */
            private set

        @JvmStatic
        var appCreatedTime: Long = 0
            private set

        @JvmStatic
        var trackingModule: TrackingModule? = null
            private set

        /**
         * Hands AltBeaconModule's start and stop calls to the beacon manager that runs.
         */
        private val beaconManager = object : DNBeaconManager {
            // Both calls pass the application context, so callers need no Context of their own.
            override fun startMonitoringRegion(region: Region) =
                AltBeaconManager.startMonitoringRegion(appContext, region)

            override fun stopMonitoringRegion(region: Region) =
                AltBeaconManager.stopMonitoringRegion(appContext, region)
        }

        @JvmStatic
        fun getLogger(): DNLogger = logger

        /**
         * Returns null until onCreate has set instance.
         */
        @JvmStatic
        fun getBeaconManager(): DNBeaconManager? = if (instance != null) beaconManager else null

        /**
         * Each step is a safe call, so this returns null when there is no application instance or
         * no React context yet.
         */
        @JvmStatic
        fun getCurrentReactContext(): ReactContext? =
            instance?.reactNativeHost?.reactInstanceManager?.currentReactContext
    }
}
