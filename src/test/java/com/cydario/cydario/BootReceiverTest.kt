/*
 * A Robolectric test of the boot receiver. It checks that the boot, reboot and package-replaced
 * broadcasts each start exactly one MainActivity, with forceReload set and FLAG_ACTIVITY_NEW_TASK.
 * It also checks that a locked-boot broadcast starts nothing.
 */
package com.cydario.cydario

import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BootReceiverTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * Idling the main looper delivers the broadcast to the receiver before the test asserts.
     */
    private fun broadcast(intent: Intent) {
        app.sendBroadcast(intent)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun bootRebootAndPackageReplacedRelaunchMainActivity() {
        for (action in listOf(Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_REBOOT, Intent.ACTION_MY_PACKAGE_REPLACED)) {
            // setPackage limits delivery to this app's receivers.
            broadcast(Intent(action).setPackage(app.packageName))

            val launch = shadowOf(app).nextStartedActivity
            assertEquals(MainActivity::class.java.name, launch.component?.className)
            assertTrue(launch.getBooleanExtra("forceReload", false))
            assertTrue(launch.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
            // A second started activity would mean one broadcast launched the activity twice.
            assertNull(shadowOf(app).nextStartedActivity)
        }
    }

    @Test
    fun otherActionsStartNothing() {
        // The broadcast is addressed to BootReceiver explicitly, so it surely arrives and the
        // receiver's own action check must reject it.
        broadcast(Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED).setClass(app, BootReceiver::class.java))

        assertNull(shadowOf(app).nextStartedActivity)
    }
}
