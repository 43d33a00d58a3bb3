/*
 * Reports the result of the adapter's ready call made at the end of BackgroundGeolocationLib's
 * init: success is logged at info level, and failure with its message at debug level.
 */
package com.cydario.cydario.geolib

import android.util.Log

import com.transistorsoft.locationmanager.adapter.callback.TSCallback

internal class ReadyCallback: TSCallback {
    override fun onSuccess() {
        Log.i(BackgroundGeolocationLib.TAG, "BackgroundGeolocationLib # ready -> onSuccess")
    }

    override fun onFailure(errorMessage: String) {
        Log.d(BackgroundGeolocationLib.TAG, "BackgroundGeolocationLib # ready -> onFailure: $errorMessage")
    }
}
