/*
 * Sends every message both to Android logcat and to the Transistorsoft TSLog logger, at debug or
 * error level, tagged with this object's class name.
 */
package com.cydario.cydario.geolib

import android.util.Log

import com.transistorsoft.locationmanager.logger.TSLog

object BackgroundGeolocationLogger {

    private val TAG = this::class.java.simpleName

    fun log(message: String) {
        Log.d(TAG, message)
        TSLog.logger.debug(message)
    }

    fun logError(message: String, exception: Exception?) {
        Log.e(TAG, message, exception)
        TSLog.logger.error(message, exception)
    }

}
