/*
 * After boot completes, asks the AltBeacon BeaconManager whether its foreground scanning service
 * failed to start. If it did, the receiver retries once. It logs the flag before and after the
 * retry.
 */
package com.cydario.cydario.beacon

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.cydario.cydario.geolib.BackgroundGeolocationLogger

import org.altbeacon.beacon.BeaconManager

/**
 * Retries foreground service scanning after device reboot if it failed to start
 */
class AltBeaconBootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Every other broadcast action is ignored.
        if (Intent.ACTION_BOOT_COMPLETED == intent.action) {
            val beaconManager = BeaconManager.getInstanceForApplication(context)
            val failedToStart = beaconManager.foregroundServiceStartFailed()
            BackgroundGeolocationLogger.log("AltBeaconBootReceiver # onReceive - foregroundServiceStartFailed: ${failedToStart}")
            if (failedToStart) {
                beaconManager.retryForegroundServiceScanning()
                // Read again straight after the retry call, so the second log line shows the flag
                // as it stands right then.
                val failedToStartAfterRetry = beaconManager.foregroundServiceStartFailed()
                BackgroundGeolocationLogger.log("AltBeaconBootReceiver # onReceive | did retry entering foreground service mode - foregroundServiceStartFailedAfterRetry: ${failedToStartAfterRetry}")
            }
        }
    }
}
