/*
 * Holds one log entry: a severity level, tag, message and optional throwable, stamped with the
 * wall-clock time when it is built. Levels print as single letters.
 */
package com.cisco.android.common.logger

data class Log(val level: Level, val tag: String, val message: String, val throwable: Throwable? = null) {
    enum class Level {
        ERROR, WARN, INFO, DEBUG, VERBOSE;

        override fun toString() = when (this) {
            ERROR -> "E"
            WARN -> "W"
            INFO -> "I"
            DEBUG -> "D"
            VERBOSE -> "V"
        }
    }

    /**
     * Declared in the body, not the constructor, so the generated toString, componentN and copy
     * leave it out, and copy() stamps a new time.
     */
    val time: Long = System.currentTimeMillis()

    // Equality and hash also take the creation time into account
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Log) return false
        return time == other.time && level == other.level && tag == other.tag &&
            message == other.message && throwable == other.throwable
    }

    override fun hashCode(): Int {
        var result = level.hashCode() * 31
        result = (tag.hashCode() + result) * 31
        result = (message.hashCode() + result) * 31
        result = (result + (throwable?.hashCode() ?: 0)) * 31
        return time.hashCode() + result
    }
}
