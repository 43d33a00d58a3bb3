/*
 * Implements the shared BugReporter by logging each report at debug level and forwarding it to
 * Bugsnag, wrapping plain messages in an Error first.
 */
package com.cydario.cydario.util

import android.util.Log
import com.bugsnag.android.Bugsnag
import com.cydario.shared.util.BugReporter

object BugsnagReporter : BugReporter {
	private val TAG = BugsnagReporter::class.java.simpleName
	private const val PREFIX = "[BugsnagReporter]"

	override fun notify(message: String) {
		notify(Error(message))
	}

	override fun notify(throwable: Throwable) {
		Log.d(TAG, "$PREFIX ${throwable.message ?: "no message"}")
		Bugsnag.notify(throwable)
	}
}
