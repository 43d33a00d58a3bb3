/*
 * Writes messages to Android's log under one shared tag, defaulting to DEBUG priority.
 */
package com.cydario.shared.util

import android.util.Log

const val TAG = "DNCommon"

fun logMessage(message: String, logLevel: LogLevel = LogLevel.DEBUG) {
    when (logLevel) {
        LogLevel.DEBUG -> Log.d(TAG, message)
        LogLevel.WARN -> Log.w(TAG, message)
        LogLevel.ERROR -> Log.e(TAG, message)
    }
}
