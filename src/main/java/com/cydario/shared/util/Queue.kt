package com.cydario.shared.util

/**
 * Unbounded, lock-guarded list; order is insertion order and duplicates are allowed.
 */
class Queue<T> {

    private val buffer = ArrayList<T>()
    private val lock = Any()

    /**
     * Add an element to the queue, this lock ensures safe iteration
     */
    fun add(element: T): Any {
        // Returns true from the add, or Unit when an exception was caught and logged.
        synchronized(lock) {
            return try {
                buffer.add(element)
            } catch (ex: Throwable) {
                logMessage("Queue # add error: ${ex.message}")
            }
        }
    }

    /**
     * Remove an element from the queue, this lock ensures safe iteration
     */
    fun remove(element: T): Boolean {
        synchronized(lock) {
            return try {
                // Removes only the first equal element; false if none matched or an exception
                // occurred.
                buffer.remove(element)
            } catch (ex: Throwable) {
                logMessage("Queue # remove error: ${ex.message}")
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
                logMessage("Queue # clear error: ${ex.message}")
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
