package com.cydario.shared.util

/**
 * Keeps at most limit elements, evicting the oldest first: with limit 3, adding d to [a, b, c]
 * leaves [b, c, d].
 */
class FixedSizeQueue<T>(private val limit: Int) {

    /**
     * A negative limit makes this ArrayList constructor throw; a limit of zero keeps the queue
     * always empty.
     */
    private val buffer = ArrayList<T>(limit)
    private val lock = Any()

    /**
     * Add an element to the queue, this lock ensures safe iteration
     */
    fun add(element: T) {
        synchronized(lock) {
            try {
                val added = buffer.add(element)
                while (added && buffer.size > limit) {
                    buffer.removeFirstOrNull()
                }
            } catch (ex: Throwable) {
                // Failures are logged and swallowed, never thrown to the caller.
                logMessage("FixedSizeQueue # add error: ${ex.message}")
            }
        }
    }

    /**
     * Remove an element from the queue, this lock ensures safe iteration
     */
    fun remove(element: T): Boolean {
        synchronized(lock) {
            return try {
                buffer.remove(element)
            } catch (ex: Throwable) {
                logMessage("FixedSizeQueue # remove error: ${ex.message}")
                false
            }
        }
    }

    /**
     * Check if queue contains element
     */
    fun contains(element: T): Boolean {
        synchronized(lock) {
            return buffer.contains(element)
        }
    }

    /**
     * Clear the queue, this lock ensures safe iteration
     */
    fun clear() {
        synchronized(lock) {
            try {
                buffer.clear()
            } catch (ex: Throwable) {
                logMessage("FixedSizeQueue # clear error: ${ex.message}")
            }
        }
    }

    /**
     * Returns the size of the queue, this lock ensures safe iteration
     */
    fun size(): Int {
        synchronized(lock) {
            return buffer.size
        }
    }

    /**
     * Returns an immutable copy of the list, this lock ensures safe iteration
     */
    fun toList(): List<T> {
        synchronized(lock) {
            // Snapshot copy, so callers can iterate it without holding the lock.
            return buffer.toList()
        }
    }

    /**
     * Returns a copy of the list, this lock ensures safe iteration
     * Sometimes you want a mutable list, index of list can be used like an array
     */
    fun toMutableList(): MutableList<T> {
        synchronized(lock) {
            return buffer.toMutableList()
        }
    }

}
