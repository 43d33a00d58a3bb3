/*
 * Hosts the React Native "Cydario" component and lets static callers open system screens without
 * holding a Context. Each lifecycle callback writes its name into the shared state string, so
 * state reflects whichever MainActivity instance ran a callback last. onCreate stores a weak
 * reference to the instance, and onDestroy clears it. The four companion screen methods use that
 * reference, so they work only between a create and the matching destroy.
 */
package com.cydario.cydario

import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings

import com.facebook.react.ReactActivity

import java.lang.ref.WeakReference

class MainActivity : ReactActivity() {

    override fun getMainComponentName(): String = "Cydario"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A WeakReference keeps this static field from holding a finished activity in memory.
        current = WeakReference(this)
        state = "created"
    }

    override fun onStart() {
        super.onStart()
        state = "started"
    }

    override fun onResume() {
        super.onResume()
        state = "resumed"
    }

    override fun onPause() {
        super.onPause()
        state = "paused"
    }

    override fun onStop() {
        super.onStop()
        state = "stopped"
    }

    override fun onDestroy() {
        super.onDestroy()
        // The reference is cleared only while it still points at this instance, so a newer
        // MainActivity created before this one is destroyed stays reachable.
        if (current?.get() === this) {
            current = null
        }
        // This is set even when a newer instance is current, so state follows the last callback of
        // any instance.
        state = "destroyed"
    }

    companion object {
        /**
         * Null before the first onCreate and after the current instance's onDestroy; get() can
         * also return null once the activity is collected.
         */
        private var current: WeakReference<MainActivity>? = null

        /**
         * The lifecycle state of the latest MainActivity: none before one was created, then
         * created, started, resumed, paused, stopped or destroyed.
         */
        @JvmStatic
        var state: String = "none"
            private set

        /**
         * The package URI names this app, so the dialog asks about this app only.
         */
        @JvmStatic
        fun showDisableBatteryOptimizationDialog(): Boolean = startScreen { activity ->
            Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + activity.packageName))
        }

        @JvmStatic
        fun requestEnableBluetooth(): Boolean = startScreen { Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE) }

        @JvmStatic
        fun navigateToSettingsHome(): Boolean = startScreen { Intent(Settings.ACTION_SETTINGS) }

        @JvmStatic
        fun navigateToBatterySaverSettings(): Boolean = startScreen { Intent(Settings.ACTION_BATTERY_SAVER_SETTINGS) }

        /**
         * Starts a system screen from the current MainActivity; false when there is none.
         */
        private fun startScreen(intentFor: (MainActivity) -> Intent): Boolean {
            // Returns false when no activity was created, it was destroyed, or it was garbage
            // collected.
            val activity = current?.get() ?: return false
            // Starting from the activity, not the application context, keeps the new screen in the
            // activity's task without FLAG_ACTIVITY_NEW_TASK.
            activity.startActivity(intentFor(activity))
            return true
        }
    }
}
