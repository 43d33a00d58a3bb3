/*
 * Tests the diagnostic log end to end: text written by the app through its logger is stored in the
 * database and read back through DNBridge.getLog as a JSON array of lines. Each line has the form
 * "yyyy-MM-dd HH:mm:ss | text". The tests check the order of entries and clearing, storage only
 * while the kept-days setting is above zero, and the cleanup that drops entries older than the
 * kept days. Polling helpers wait for the logger's asynchronous inserts before asserting.
 */
package com.cydario.cydario

import android.content.Intent
import com.cydario.cydario.autotracking.AltBeaconModule
import com.cydario.cydario.autotracking.HeadlessTrackingTask
import com.cydario.cydario.util.KeyValueStorageUtil
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableNativeMap
import java.time.Duration
import java.util.concurrent.Executors
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock

/**
 * The app's own classes are instrumented so that their System.currentTimeMillis follows
 * Robolectric's clock, which the cleanup test advances by days. Room refuses the main thread, so
 * the bridge is called on a module thread of its own, as the host calls it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.cydario.cydario"])
class DiagnosticLogTest {

    /**
     * A single thread runs every bridge call in order, off the main thread.
     */
    private val moduleThread = Executors.newSingleThreadExecutor()
    private lateinit var bridge: DNBridgeModule

    @Before
    fun launch() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        bridge = MainApplication.getCurrentReactContext()!!.getNativeModule("DNBridge") as DNBridgeModule
    }

    /**
     * get() blocks until the block finishes and rethrows its failure into the test.
     */
    private fun onModuleThread(block: () -> Unit) = moduleThread.submit(block).get()

    private fun getLog(): List<String> {
        var result: Any? = null
        onModuleThread {
            bridge.getLog(object : Promise {
                override fun resolve(value: Any?) { result = value }
                override fun reject(code: String?, throwable: Throwable?) { result = throwable }
                override fun reject(throwable: Throwable?) { result = throwable }
            })
        }
        // A rejection leaves a throwable here, so the cast fails and the test fails.
        val array = JSONArray(result as String)
        return List(array.length()) { array.getString(it) }
    }

    /** The log once the logger's thread has stored an entry with this text (inserts keep their order). */
    private fun logThrough(text: String): List<String> {
        // Polls about 5 seconds, 10 ms apart, then returns whatever is there so the caller's
        // assertion reports a miss.
        repeat(500) {
            val log = getLog()
            // Only the newest entry is checked, which relies on inserts keeping their order.
            if (log.lastOrNull()?.endsWith("| $text") == true) return log
            Thread.sleep(10)
        }
        return getLog()
    }

    /**
     * Cuts at the first " | ", so "yyyy-MM-dd HH:mm:ss | kept" becomes "kept".
     */
    private fun texts(log: List<String>) = log.map { it.substringAfter(" | ") }

    @Test
    fun logKeepsTheAppsLinesOldestFirstUntilCleared() {
        // Three kept days turn storage on, and clearing starts the log empty.
        onModuleThread { bridge.setLogMaxDays(3); bridge.clearLog() }
        val app = RuntimeEnvironment.getApplication()
        // Creating and starting the service writes its "onCreate()" and "onStartCommand()" lines,
        // in that order.
        Robolectric.buildService(HeadlessTrackingTask::class.java, Intent(app, HeadlessTrackingTask::class.java)).create().startCommand(0, 1)
        val altBeacon = MainApplication.getCurrentReactContext()!!.getNativeModule("AltBeacon") as AltBeaconModule
        // An empty region map leads to the "ERROR: requestStateForRegion" line this test waits
        // for.
        altBeacon.requestStateForRegion(WritableNativeMap())

        val log = logThrough("ERROR: requestStateForRegion")
        // Three lines: the two service lines, then the error line.
        assertEquals(3, log.size)
        assertTrue(log.toString(), log.all { Regex("""\d{4}-\d\d-\d\d \d\d:\d\d:\d\d \| .+""").matches(it) })
        assertTrue(log[0], log[0].endsWith(" | onCreate()"))
        assertTrue(log[1], log[1].endsWith(" | onStartCommand()"))

        onModuleThread { bridge.clearLog() }
        assertEquals(emptyList<String>(), getLog())
    }

    @Test
    fun entriesAreStoredOnlyWhileLogMaxDaysIsAboveZero() {
        val logger = MainApplication.getLogger()
        onModuleThread { bridge.setLogMaxDays(3) }
        logger.write("kept")
        assertTrue(texts(logThrough("kept")).contains("kept"))

        // Setting zero must also empty the log at once.
        onModuleThread { bridge.setLogMaxDays(0) }
        assertEquals(emptyList<String>(), getLog())
        // This line must not be stored; the final assertion proves it.
        logger.write("while 0")

        // as on a fresh install: no LOG_MAX_DAYS stored
        KeyValueStorageUtil.clearInt("LOG_MAX_DAYS")
        // The logger rereads the setting, which is now missing, and "while unset" must not be
        // stored either.
        logger.logMaxDaysChanged()
        logger.write("while unset")

        onModuleThread { bridge.setLogMaxDays(3) }
        logger.write("marker")
        // Only "marker" remains, so neither write made while storage was off was stored, and the
        // entries before them were removed by the zero setting.
        assertEquals(listOf("marker"), texts(logThrough("marker")))
    }

    @Test
    fun cleanupDropsEntriesOlderThanTheKeptDays() {
        val logger = MainApplication.getLogger()
        onModuleThread { bridge.setLogMaxDays(3); bridge.clearLog() }
        // This entry is written at the test's starting clock.
        logger.write("four days old")
        logThrough("four days old")
        // After two days the first entry is 2 days old; after the next two days it is 4 days old
        // and the second entry is 2.
        ShadowSystemClock.advanceBy(Duration.ofDays(2))
        logger.write("two days old")
        logThrough("two days old")
        ShadowSystemClock.advanceBy(Duration.ofDays(2))

        // as MainApplication runs it at start
        onModuleThread { logger.cleanup() }
        assertEquals(listOf("two days old"), texts(getLog()))
    }
}
