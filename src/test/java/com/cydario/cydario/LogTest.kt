/*
 * Checks that the Log.Level values print as the single letters E, W, I, D, V in that order. It
 * also checks that Log values made in different milliseconds are unequal, so equality includes a
 * creation time that toString does not show.
 */
package com.cydario.cydario

import com.cisco.android.common.logger.Log
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test

class LogTest {

    @Test
    fun levelsPrintAsOneLetterAndEqualityIncludesTheCreationTime() {
        assertEquals("EWIDV", Log.Level.values().joinToString(""))
        val first = Log(Log.Level.WARN, "Tag", "message")
        assertEquals("Log(level=W, tag=Tag, message=message, throwable=null)", first.toString())

        val start = System.currentTimeMillis()
        // Waits until the clock moves on, so copy() gets a later time.
        while (System.currentTimeMillis() == start) Thread.sleep(1)
        assertNotEquals(first, first.copy())
    }
}
