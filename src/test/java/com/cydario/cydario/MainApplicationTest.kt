/*
 * Checks that setting up MainActivity starts React with six named native modules and a tracking
 * module, and that MainActivity.state follows the activity through resumed, paused and destroyed.
 */
package com.cydario.cydario

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainApplicationTest {

    @Test
    fun startRegistersTheModulesAndTracksTheActivityLifecycle() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals("resumed", MainActivity.state)

        // Compared as a set, so registration order does not matter, but any extra or missing
        // module fails.
        val names = MainApplication.getCurrentReactContext()!!.nativeModules.map { it.name }.toSet()
        assertEquals(
            setOf(
                "DNBridge", "AltBeacon", "ForegroundServiceModule", "SmartlookAnalytics",
                "NativeTrackingModuleBridge", "NativeGoogleSignInModule"
            ),
            names
        )
        assertNotNull(MainApplication.trackingModule)

        controller.pause()
        assertEquals("paused", MainActivity.state)
        controller.stop().destroy()
        assertEquals("destroyed", MainActivity.state)
    }
}
