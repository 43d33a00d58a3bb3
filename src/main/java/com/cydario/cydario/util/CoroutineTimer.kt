/*
 * Implements the shared Timer with coroutines. Each timeout launches a delayed job in the given
 * scope and records its id, callback and job in a synchronized list. Firing or clearing removes
 * that entry, so lookups by id see only timeouts still pending.
 */
package com.cydario.cydario.util

import com.cydario.shared.tracking.Timer
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class CoroutineTimer(private val scope: CoroutineScope) : Timer {
	private var timeouts = Collections.synchronizedList(mutableListOf<TimeoutJob>())

	override fun setTimeout(id: String, callback: () -> Unit, delayMillis: Long) {
		val job = scope.launch {
			delay(delayMillis)
			invokeCallback(id)
		}
		timeouts.add(TimeoutJob(id, callback, delayMillis, job))
	}

	override fun clearTimeout(id: String) {
		synchronized(timeouts) {
			getTimeoutJob(id)?.apply {
				job.cancel()
				timeouts.remove(this)
			}
		}
	}

	override fun isTimeoutSet(id: String): Boolean {
		synchronized(timeouts) {
			return getTimeoutJob(id)?.job?.isActive ?: false
		}
	}

	internal fun invokeCallback(id: String) {
		synchronized(timeouts) {
			getTimeoutJob(id)?.apply {
				// The callback runs while the list's lock is held, and monitors are reentrant, so
				// it can call this timer again on the same thread.
				callback.invoke()
				timeouts.remove(this)
			}
		}
	}

	private fun getTimeoutJob(id: String): TimeoutJob? {
		// If an id was set more than once, the earliest added entry matches.
		return timeouts.find { it.id == id }
	}

	private data class TimeoutJob(
		val id: String,
		val callback: () -> Unit,
		val delayMillis: Long,
		val job: Job,
	)

	companion object {
		val TAG = this::class.simpleName
	}
}
