/*
 * Builds the shared TrackingModule for the app from a headless task event emitter, a geolocation
 * library bound to the given context, a Bugsnag-backed reporter and logger, and a coroutine timer
 * on the Default dispatcher.
 */
package com.cydario.cydario.autotracking

import android.content.Context

import com.cydario.cydario.geolib.BackgroundGeolocationLib
import com.cydario.cydario.geolib.BackgroundGeolocationLoggerCommon
import com.cydario.cydario.rn.headless.HeadlessTaskEventEmitter
import com.cydario.cydario.util.BugsnagReporter
import com.cydario.cydario.util.CoroutineTimer
import com.cydario.shared.data.preferences.getDataStore
import com.cydario.shared.tracking.TrackingModule

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

fun createTrackingModule(appContext: Context): TrackingModule {
    return TrackingModule(
        HeadlessTaskEventEmitter(),
        BackgroundGeolocationLib(appContext),
        { getDataStore(appContext, BugsnagReporter) },
        CoroutineTimer(CoroutineScope(Dispatchers.Default)),
        BugsnagReporter,
        BackgroundGeolocationLoggerCommon
    )
}
