package com.cydario.cydario.util.notification

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.cydario.cydario.MainApplication

/**
 * Receives taps on the iBeacon monitoring notification and records them in the log.
 */
class NotificationReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        MainApplication.getLogger().write("NotificationReceiver # onReceive | iBeacon monitoring notification tapped")
    }
}
